/*
 * Connects a Flutter method channel to a trade SDK, a payment task and one web view that the
 * plugin owns. registerWith builds the plugin, whose constructor starts SDK init, and onMethodCall
 * then sends each call to a handler by name. Most handlers reply at once, while login, logout, SDK
 * pages and payment reply later from callbacks or a worker thread. The shared _webView field is
 * replaced by showWebViewByCall or showInWebView and used by the other web handlers. Its client
 * and its JavaScript bridge report pageLoading, pageFinished, pageBlocked and jscall events to
 * Dart as "onAliNotify" on the static channel, and during the "auth" action each visited URL is
 * scanned for an access token.
 */
package com.jalrivia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ali.auth.third.core.model.Session;
import com.alibaba.baichuan.android.trade.AlibcContext;
import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.alibaba.baichuan.android.trade.page.AlibcShopPage;
import com.alibaba.baichuan.trade.biz.AlibcTradeBiz;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.alibaba.baichuan.trade.common.AlibcTradeCommon;
import com.alipay.sdk.app.PayTask;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import net.calvezo.FlutterPluginSync;
import net.calvezo.zhwapp.MainActivity;

import org.json.JSONObject;

/**
 * One instance answers channel calls and activity results. Its fields hold the single current web
 * view, the action tag sent with that view's events, and the URL fragment that marks navigation as
 * blocked.
 */
public class FlutterAliPlugin implements MethodCallHandler,PluginRegistry.ActivityResultListener {
  /**
   * Must equal the name the Dart side gives its MethodChannel, or calls never arrive here.
   */
  private static final String CHANNEL_NAME = "zhw_jalrivia";
  /**
   * These fallbacks are used by getCallArgument whenever the matching argument is missing or an
   * empty string.
   */
  private static final String DefShopId = "143269495";
  private static final String DefItemId = "558653059769";
  private static final String DefItemPage = "https://detail.tmall.com/item.htm?id=558653059769";
  private static final boolean NotUseSDKForWeb = true;
  /**
   * Shared by every instance. auth() stores its pending Result under the key "auth", and
   * checkAuthAction later passes the token map under the same key.
   */
  static FlutterPluginSync callCache = new FlutterPluginSync();

  /**
   * Static and set by registerWith. A later registration replaces it, and the web client and
   * JavaScript bridge send their events through whichever channel was set last.
   */
  private static MethodChannel channel;
  private Activity activity;
  private Context context;
  /**
   * Becomes true only in init_ok. Until the first success, each init call starts another
   * asyncInit; after it, init replies at once.
   */
  private boolean inited = false;
  /**
   * Copied into each web event as "action". The value "auth" also turns on token scanning in the
   * web client.
   */
  private String activeAction = "";
  /**
   * An empty string disables the check. Otherwise any URL that contains this text is reported as
   * pageBlocked instead of pageLoading.
   */
  private String blockUrl = "";
  private WebView _webView = null;
  /**
   * Kept after the view is created so that showHideWebView can attach the view again at the same
   * size and position.
   */
  private FrameLayout.LayoutParams _webViewLayout = null;
  /**
   * While true, loading any URL that contains the fixed host below first clears that host's
   * cookies.
   */
  private boolean first_time_clean_cache = false;

  /**
   * Starts SDK init with a null Result, so its outcome only sets inited and writes a log line.
   */
  private FlutterAliPlugin(Activity activity, Context context) {
    this.activity = activity;
    this.context = context;
    init(null);
  }

  private boolean checkAuthAction(String url) {
    int pos = url.indexOf("#access_token");
    if(pos>0) url = url.substring(pos);
    Map<String,String> param = parseUrlParam(url);
    if(param==null) {
      return false;
    }
    // The three key spellings are tried in this order, and the first one that is non-null wins.
    String access_token = param.get("#access_token");
    if(access_token==null)  access_token = param.get("access_token");
    if(access_token==null) access_token = param.get("wap#access_token");
    String userid = param.get("taobao_user_id");
    String username = param.get("taobao_user_nick");
    // The nick is optional and is sent as null when absent. A missing or empty token or user id
    // leaves the pending call untouched.
    if(access_token == null || access_token.equals("") ||userid==null ||userid.equals("") ){
      return false;
    }
    Map<String, Object> r = new HashMap<>();
    r.put("access_token", access_token);
    r.put("taobao_user_id", userid);
    r.put("taobao_user_nick", username);
    r.put("error", 0);
    // The token reaches Dart through the cache, not through any Result in scope here.
    callCache.setResult("auth", r, true);
    // Clearing the block fragment means later navigation in this view is no longer reported as
    // pageBlocked.
    blockUrl = "";
    return true;
  }
  // Parses key=value pairs after the first '?' (or '#' when there is no '?').
  private Map<String,String> parseUrlParam(String url) {
    // This returns null when the URL has neither '?' nor '#'; callers must handle null. Pairs
    // without '=' are skipped, and a repeated key keeps its last value. Only values are
    // URL-decoded, so '+' becomes a space; a value with a malformed escape is kept as it is.
    int pos = url.indexOf('?');
    if(pos<0) pos = url.indexOf('#');
    if(pos<0) return null;
    Map<String,String> map = new HashMap<>();
    String params = url.substring(pos+1);
    String[] secs = params.split("&");
    for(String str : secs) {
      pos = str.indexOf('=');
      if(pos>=0) {
        String key = str.substring(0,pos);
        String val = str.substring(pos+1);
        try {
          map.put(key,URLDecoder.decode(val));
        }catch(IllegalArgumentException e){
          map.put(key,val);
        }
      }
    }
    return map;
  }
  /**
   * For the Registrar-based embedding. If registrar.activity() is null, init throws inside its try
   * block, the error is logged, and inited stays false.
   */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
    FlutterAliPlugin plugin = new FlutterAliPlugin(registrar.activity(),registrar.activeContext());
    registrar.addActivityResultListener(plugin);
    channel.setMethodCallHandler(plugin);
    FlutterAliPlugin.channel = channel;
  }

  /**
   * A null result, as passed by the constructor, only updates state. A non-null result always gets
   * a map with "error" and "message".
   */
  private void init(final Result result) {
    if(!inited){
      try{
        // Debug output of both SDK layers is turned off before init starts.
        AlibcTradeCommon.turnOffDebug();
        AlibcTradeBiz.turnOffDebug();
        AlibcTradeSDK.asyncInit(this.activity.getApplication(), new AlibcTradeInitCallback() {
          @Override
          public void onSuccess() {
            Log.d("------zhw------","init ok");
            init_ok(result);
          }

          @Override
          public void onFailure(int code, String msg) {
            Log.d("------zhw------","init fail:"+code+",msg:"+msg);
            init_error(result,code,msg);
          }
        });
      }catch(Exception e){
        Log.e("zhw",e.toString());
        init_error(result,-1,"exception");
      }
    }else{
      init_ok(result);
    }
  }
  /**
   * Runs on every successful init call, including repeats, so AlibcContext.initData is called
   * again each time.
   */
  private void init_ok(Result result){
    inited = true;
    AlibcContext.initData();
    if(result == null) return;
    Map<String, Object> r = new HashMap<>();
    r.put("error", 0);
    r.put("message", "init ok");
    result.success(r);
  }
  /**
   * Failures are still sent through success(), so Dart reads a nonzero "error" field and no
   * platform exception is raised.
   */
  private void init_error(Result result,int code,String msg){
    if(result == null) return;
    Map<String, Object> r = new HashMap<>();
    r.put("error", code);
    r.put("message", msg);
    result.success(r);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch(call.method){
      case "init":
        init(result);
        break;
      case "showLogin":
        showLogin(call, result);
        break;
      case "logout":
        logout(call,result);
        break;
      case "setTaobaokeParams":
        setTaobaokeParams(call,result);
        break;
      case "showTaokeItemById":
        showTaokeItemById(call,result);
        break;
      case "showTaokeItemByUrl":
        showTaokeItemByUrl(call,result);
        break;
      case "shopPage":
        shopPage(call,result);
        break;
      case "showTaokeItemByUrlWeb":
        showTaokeItemByUrlWeb(call,result);
        break;
      case "shopPageWeb":
        shopPageWeb(call,result);
        break;
      case "payOrder":
        payOrder(call,result);
        break;
      case "setBlockUrl":
        setBlockUrl(call,result);
        break;
      case "webGoBack":
        webGoBack(call,result);
        break;
      case "webGoForward":
        webGoForward(call,result);
        break;
      case "webCanGoBack":
        webCanGoBack(call,result);
        break;
      case "webRefresh":
        webRefresh(call,result);
        break;
      case "showWebView":
        showWebView(call,result);
        break;
      case "popWebView":
        popWebView(call,result);
        break;
      case "showHideWebView":
        showHideWebView(call,result);
        break;
      case "auth":
        auth(call,result);
        break;
      case "inject":
        inject(call,result);
        break;
      case "bringup":
        bringup(call,result);
        break;
      // Unknown method names are answered as not implemented.
      default:
        result.notImplemented();
        break;
    }
  }
  /**
   * Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set. The reply
   * does not wait for the activity to appear.
   */
  private void bringup(MethodCall call, MethodChannel.Result result){
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.setComponent(new ComponentName(this.context.getPackageName(), MainActivity.class.getName()));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.context.getApplicationContext().startActivity(intent);
    result.success(true);
  }
  /**
   * Replies false when no view exists. Otherwise it replies true once the script is queued, and
   * the script's return value is only logged, never sent to Dart.
   */
  private void inject(MethodCall call, MethodChannel.Result result){
    if(_webView == null){
      result.success(false);
      return;
    }
    String script = call.argument("script");
    Log.d("zhw",script);
    _webView.evaluateJavascript(script, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String s) {
        Log.d("zhw","return:"+s);
      }
    });
    result.success(true);
  }
  /**
   * The Result is cached before the page opens, so the web client can complete it when a token
   * appears. DefItemPage is used when "url" is missing or empty, and the SDK page type is "".
   */
  private void auth(MethodCall call, MethodChannel.Result result){
    callCache.addCache("auth", result, false);
    showInWebView(call, result, null, getCallArgument(call,"url",DefItemPage),"auth","");
  }
  /**
   * "show" is required, because its value is unboxed to boolean. With no view, a hide request
   * replies true and a show request replies false.
   */
  private void showHideWebView(MethodCall call, MethodChannel.Result result){
    boolean show = call.argument("show");
    if(_webView == null){
      result.success(!show);
      return;
    }
    // Hide detaches the view and show attaches it again; a view already hidden or shown stays so.
    if(!show){
      _webView.setVisibility(View.INVISIBLE);
      detachWebView();
    }else{
      _webView.setVisibility(View.VISIBLE);
      if(_webView.getParent()==null) this.activity.addContentView(_webView, _webViewLayout);
    }
    result.success(true);
  }
  /**
   * The view is detached and the field cleared without calling destroy(). Any exception is logged,
   * and the reply is true in every case.
   */
  private void popWebView(MethodCall call, MethodChannel.Result result){
    if(_webView!=null){
      try{
        _webView.setVisibility(View.GONE);
        detachWebView();
        _webView = null;
        blockUrl = "";
      }catch(Exception e){
        Log.i("zhw.webview",e.toString());
      }
    }
    result.success(true);
  }

  /**
   * Shared by the plugin's own views and by pages the SDK opens in showPage and showInWebView.
   * Events from all of them carry whatever activeAction was set last.
   */
  private WebViewClient _client = new WebViewClient() {
    @Override
    public void onPageFinished(WebView view, String url) {
      Map<String,Object> obj = new HashMap<>();
      obj.put("action", activeAction);
      obj.put("event","pageFinished");
      obj.put("url", url);
      obj.put("title", view.getTitle());
      channel.invokeMethod("onAliNotify", obj);
      if(activeAction.equals("auth")){
        checkAuthAction(url);
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Log.d("===zhw===","should load for action:"+activeAction+",url:"+url);
      if(activeAction.equals("auth") && checkAuthAction(url)){
        return false;
      }
      Map<String,Object> obj = new HashMap<>();
      obj.put("action",activeAction);
      obj.put("url",url);
      if(!blockUrl.equals("") && url.contains(blockUrl)){
          obj.put("event","pageBlocked");
          channel.invokeMethod("onAliNotify", obj);
          return false;
      }
      obj.put("event","pageLoading");
      channel.invokeMethod("onAliNotify", obj);
      // Only the fixed host string is checked, and only while the flag is set.
      if(first_time_clean_cache && url.indexOf("pages.tmall.com")>=0) {
        FlutterAliPlugin.deleteCookies("https://pages.tmall.com");
      }
      return super.shouldOverrideUrlLoading(view,url);
    }

    // Logs the URL and returns it unchanged, so the wrapped request below carries the same URL as
    // the original.
    String checkUrl(String url) {
      Log.d("+++zhw+++","url:"+url);
      return url;
    }

    // http(s) requests are passed on with their URL run through checkUrl
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
      // Non-http(s) schemes go straight to the base method. The base WebViewClient returns null in
      // both overloads, so the WebView loads the request itself.
      if(request != null && request.getUrl() != null) {
        String scheme = request.getUrl().getScheme().trim();
        if(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
          // The wrapper passes every property through to the original request, except that the URL
          // goes through checkUrl.
          return super.shouldInterceptRequest(view, new WebResourceRequest() {
            @Override
            public Uri getUrl() {
              String url = request.getUrl().toString();
              return Uri.parse(checkUrl(url));
            }

            @Override
            @SuppressLint("NewApi")
            public boolean isForMainFrame() {
              return request.isForMainFrame();
            }

            @Override
            @SuppressLint("NewApi")
            public boolean isRedirect() {
              return request.isRedirect();
            }

            @Override
            @SuppressLint("NewApi")
            public boolean hasGesture() {
              return request.hasGesture();
            }

            @Override
            @SuppressLint("NewApi")
            public String getMethod() {
              return request.getMethod();
            }

            @Override
            @SuppressLint("NewApi")
            public Map<String, String> getRequestHeaders() {
              return request.getRequestHeaders();
            }
          });
        }
      }
      return super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      if(!TextUtils.isEmpty(url) && Uri.parse(url).getScheme() != null) {
        String scheme = Uri.parse(url).getScheme().trim();
        if(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
          return super.shouldInterceptRequest(view, checkUrl(url));
        }
      }
      return super.shouldInterceptRequest(view, url);
    }
  };

  /**
   * Expires each cookie visible for the URL by setting its name to an empty value with Domain set
   * to the URL's host. Example: cookies "a=1; b=2" become "a=; Domain=<host>" and "b=;
   * Domain=<host>". When there are no cookies, getCookie gives null, the split throws, and the
   * catch only logs it.
   */
  public static void deleteCookies(String url){
    CookieManager cookieManager = CookieManager.getInstance();
    try {
      String domain = Uri.parse(url).getHost();
      String domainCookie = cookieManager.getCookie(url);
      String[] _keyValues = domainCookie.split("; ");
      for (int index = 0;index < _keyValues.length; index++) {
        String keyValue = _keyValues[index];
        if (keyValue != null && keyValue != "") {
          int endPos = keyValue.indexOf('=');
          if (endPos != -1) {
            String key = keyValue.substring(0, endPos);
            String nVal = key + "=; Domain="+domain;
            cookieManager.setCookie(url, nVal);
          }
        }
      }
    }catch (Exception ex){
      Log.e("TAG", "Message", ex);
    }
  }
  /**
   * Each call resets blockUrl to a fixed login host, which overrides any earlier setBlockUrl. The
   * view has JavaScript and DOM storage on, content access off, and text zoom fixed at 100 so that
   * system font scaling does not change page layout.
   */
  private void showWebViewByCall(String url, MethodCall call, String action){
    activeAction = action;
    blockUrl = "login.m.taobao.com";
    // An earlier view is detached and destroyed first, so one plugin web view is shown at a time.
    removeWebView();
    _webView = new WebView(activity);
    _webView.setWebViewClient(_client);
    _webView.setWebChromeClient(new PluginWebChromeClient());
    // Page scripts can call window.zhw.callwith(name) to send a jscall event to Dart.
    _webView.addJavascriptInterface(new WebAppInterface(),"zhw");
    WebSettings settings = _webView.getSettings();
    settings.setAllowContentAccess(false);
    settings.setDomStorageEnabled(true);
    settings.setJavaScriptEnabled(true);
    settings.setLoadsImagesAutomatically(true);
    settings.setLoadWithOverviewMode(false);
    settings.setTextZoom(100);
    // This is a static switch, so it applies to every WebView in the process, not only to this
    // one.
    WebView.setWebContentsDebuggingEnabled(false);
    _webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    _webView.loadUrl(url);
    // The layout is built from the same call's "rect" argument and kept for showHideWebView.
    _webViewLayout = buildLayoutParams(call);
    this.activity.addContentView(_webView, _webViewLayout);
  }
  /**
   * Callers assign a new view right after this, because the field still points at the destroyed
   * view.
   */
  private void removeWebView(){
    if(_webView == null) return;
    detachWebView();
    _webView.destroy();
  }
  /**
   * Needs a non-null _webView. It removes the view from whatever parent addContentView gave it,
   * and does nothing if the view is already detached.
   */
  private void detachWebView(){
    if(_webView.getParent()!=null) ((ViewGroup)_webView.getParent()).removeView(_webView);
  }
  /**
   * Replies true as soon as loading starts; page progress arrives later as onAliNotify events.
   */
  private void showWebView(final MethodCall call, final Result result){
    String url = getCallArgument(call, "url", "");
    showWebViewByCall(url,call,"showWebView");
    result.success(true);
  }
  /**
   * Always replies with a map: code 0, plus can=false when no view exists.
   */
  private void webCanGoBack(MethodCall call, MethodChannel.Result result){
    boolean ok = _webView!=null && _webView.canGoBack();
    Map<String,Object> r = new HashMap<>();
    r.put("code",0);
    r.put("can",ok);
    result.success(r);
  }
  /**
   * When there is no view or no history, this does nothing and still replies true. webGoForward
   * and webRefresh follow the same rule.
   */
  private void webGoBack(MethodCall call, MethodChannel.Result result){
    if(_webView!=null && _webView.canGoBack()){
      _webView.goBack();
    }
    result.success(true);
  }
  private void webGoForward(MethodCall call, MethodChannel.Result result){
    if(_webView!=null && _webView.canGoForward()){
      _webView.goForward();
    }
    result.success(true);
  }
  private void webRefresh(MethodCall call, MethodChannel.Result result){
    if(_webView!=null){
      _webView.reload();
    }
    result.success(true);
  }

  /**
   * An empty or missing "url" disables blocking. The next showWebViewByCall replaces this value.
   */
  private void setBlockUrl(MethodCall call, MethodChannel.Result result){
    blockUrl = getCallArgument(call,"url", "");
    result.success(true);
  }
  /**
   * An empty or missing orderInfo is rejected with code -1 before any thread starts. payV2 blocks
   * until the payment flow ends, so it runs on a new thread.
   */
  private void payOrder(final MethodCall call, final Result result){
    final String orderInfo = getCallArgument(call,"orderInfo", "");
    if(orderInfo.equals("")){
      Map<String,Object> obj = new HashMap<>();
      obj.put("code",-1);
      obj.put("message","invalid argument order info empty");
      result.success(obj);
      return;
    }
    Thread payThread = new Thread() {
      @Override
      public void run() {
        PayTask p = new PayTask(activity);
        Map<String,String> r = p.payV2(orderInfo,true);
        handlePayResult(result,r);
      }
    };
    payThread.start();
  }
  /**
   * Splits on the split regex and keys each piece by the text before its first '='. Example:
   * "a=1&b=x=y" with "&" gives {a:"1", b:"x=y"}. A piece with no '=' throws in substring, so
   * parsing stops there and the pieces read so far are kept.
   */
  private JSONObject string2JSON(String str,String split){
    JSONObject json = new JSONObject();
    try{
      String[] arrayStr = str.split(split);
      for(int i=0;i<arrayStr.length;i++){
        String[] m = arrayStr[i].split("=");
        json.put(m[0],arrayStr[i].substring(m[0].length()+1));
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return json;
  }
  /**
   * Missing keys leave empty strings. Braces are removed from the status, so "{123}" becomes
   * "123", and the same value is sent as both "code" and "statusCode" while "error" is always 0.
   */
  private void handlePayResult(final Result result, Map<String,String> payResult){
    String status = "";
    String statusText = "";
    try{
      if (payResult.containsKey("resultStatus")) status = payResult.get("resultStatus");
      if (!"".equals(status)) status = status.replace("{", "").replace("}", "");
      if (payResult.containsKey("memo")) statusText = payResult.get("memo");
    }catch(Exception e){
      e.printStackTrace();
    }

    final Map<String,Object> mm = new HashMap<String, Object>();
    mm.put("error",0);
    mm.put("action","payOrder");
    mm.put("code",status);
    mm.put("statusMessage",statusText);
    mm.put("statusCode",status);
    // The result has to be delivered on the main thread
    Handler mainHandler = new Handler(Looper.getMainLooper());
    Runnable myRunnable = new Runnable() {
      @Override
      public void run() {
        result.success(mm);
      }
    };
    mainHandler.post(myRunnable);
  }
  /**
   * Used by the direct web handlers, which reply before their page has loaded.
   */
  private void returnOk(Result result){
    Map<String, Object> r = new HashMap<>();
    r.put("error", 0);
    result.success(r);
  }
  /**
   * Loads the URL in the plugin's own web view, not through the SDK, so no trade callback follows.
   */
  private void showTaokeItemByUrlWeb(MethodCall call, MethodChannel.Result result) {
    String url = getCallArgument(call,"url",DefItemPage);
    showWebViewByCall(url, call, "showTaokeItemByUrlWeb");
    returnOk(result);
  }

  /**
   * The SDK opens the URL with page type "trade" and hosts the view itself. The reply comes from
   * the trade callback.
   */
  private void showTaokeItemByUrl(MethodCall call, MethodChannel.Result result) {
    String url = getCallArgument(call,"url",DefItemPage);
    showPage(call, result, null, url,"showTaokeItemByUrl","trade");
  }
  /**
   * The SDK builds a detail page from the item id, or from DefItemId when the argument is missing.
   */
  private void showTaokeItemById(MethodCall call, MethodChannel.Result result) {
    String itemId = getCallArgument(call,"itemId", DefItemId);
    AlibcDetailPage p = new AlibcDetailPage(itemId);
    showPage(call, result, p, null,"showTaokeItemById", "detail");
  }
  private void shopPage(MethodCall call, MethodChannel.Result result){
    String shopId = getCallArgument(call, "shopId",DefShopId);
    showPage(call, result, new AlibcShopPage(shopId),null,"shopPage","detail");
  }
  /**
   * The SDK page is used only to build its URL, which then loads in the plugin's web view.
   */
  private void shopPageWeb(MethodCall call, MethodChannel.Result result){
    String shopId = getCallArgument(call, "shopId",DefShopId);
    AlibcShopPage p = new AlibcShopPage(shopId);
    String url = p.genOpenUrl();
    showWebViewByCall(url, call, "shopPageWeb");
    returnOk(result);
  }
  /**
   * Missing pid or adzone id fall back to the placeholder strings in getTaokeParams.
   */
  private void setTaobaokeParams(MethodCall call, MethodChannel.Result result){
    AlibcTaokeParams p = getTaokeParams(call);
    AlibcTradeSDK.setTaokeParams(p);
    result.success(true);
  }
  /**
   * When logged in, this replies with the session fields and returns true so the caller stops.
   * Otherwise it sends no reply and returns false.
   */
  private boolean checkLogin(Result result){
    if(AlibcLogin.getInstance().isLogin()) {
      Map<String, Object> r = new HashMap<>();
      r.put("action", "showLogin");
      Session session = AlibcLogin.getInstance().getSession();
      r.put("openId", session.openId);
      r.put("avatarUrl", session.avatarUrl);
      r.put("userNick", session.nick);
      r.put("userId", session.userid);
      r.put("accessToken", session.topAccessToken);
      r.put("authCode", session.topAuthCode);
      r.put("error", 0);
      result.success(r);
      return true;
    }
    return false;
  }
  /**
   * Success replies carry "isLogined" and, when a session exists, the same fields that checkLogin
   * sends.
   */
  private void showLogin(MethodCall call, MethodChannel.Result result) {
    if(checkLogin(result)){
      return;
    }
    final Map<String,Object> r = new HashMap<String, Object>();
    r.put("action","showLogin");
    AlibcLogin.getInstance().showLogin(new AlibcLoginCallback() {
      @Override
      public void onFailure(int code, String msg) {
        r.put("error",code);
        r.put("message",msg);
        result.success(r);
      }

      @Override
      public void onSuccess(int loginResult, String openId, String userNick) {
        r.put("error",0);
        r.put("isLogined", AlibcLogin.getInstance().isLogin());
        if(AlibcLogin.getInstance().isLogin()) {
          Session session = AlibcLogin.getInstance().getSession();
          r.put("openId", session.openId);
          r.put("avatarUrl", session.avatarUrl);
          r.put("userNick", session.nick);
          r.put("userId", session.userid);
          r.put("accessToken", session.topAccessToken);
          r.put("authCode", session.topAuthCode);
        }
        result.success(r);
      }
    });
  }

  /**
   * When no one is logged in, it replies error 0 without calling the SDK.
   */
  private void logout(MethodCall call, MethodChannel.Result result) {
    final Map<String,Object> r = new HashMap<String, Object>();
    r.put("action", "logout");
    if(AlibcLogin.getInstance().isLogin()) {
      AlibcLogin.getInstance().logout(new AlibcLoginCallback() {
        @Override
        public void onFailure(int code, String msg) {
          r.put("error", code);
          r.put("message", msg);
          result.success(r);
        }

        @Override
        public void onSuccess(int loginResult, String openId, String userNick) {
          r.put("error", 0);
          result.success(r);
        }
      });
    }else{
      r.put("error",0);
      result.success(r);
    }
  }

  /**
   * Treats null and "" alike. A non-String argument would fail the String cast in call.argument.
   */
  private String getCallArgument(MethodCall call, String key, String defValue){
    String value = call.argument(key);
    if(value == null || "".equals(value)) return defValue;
    return value;
  }
  /**
   * "html5", which is also the default, maps to OpenType.Auto, and every other value maps to
   * Native. For example, "web" gives Native.
   */
  private AlibcShowParams getShowParams(final MethodCall call){
    String type = getCallArgument(call,"opentype", "html5");
    if(type.equals("html5")) return new AlibcShowParams(OpenType.Auto);
    else if(type.equals("native")) return new AlibcShowParams(OpenType.Native);
    else return new AlibcShowParams(OpenType.Native);
  }
  /**
   * The constructor strings are replaced at once by the fields set below, and extraParams starts
   * empty.
   */
  private AlibcTaokeParams getTaokeParams(final MethodCall call){
    String mmpid = getCallArgument(call,"mmpid","YOUR_TAOKE_PID");
    String adzoneid = getCallArgument(call,"adzoneid","YOUR_ADZONE_ID");
    AlibcTaokeParams taokeParams = new AlibcTaokeParams("", "", "");
    taokeParams.pid = mmpid;
    taokeParams.adzoneid = adzoneid;
    taokeParams.extraParams = new HashMap<>();
    return taokeParams;
  }
  /**
   * Ignores the call's arguments; every request carries only isv_code=app.
   */
  private Map<String,String> getExParams(final MethodCall call){
    Map<String,String> map = new HashMap<>();
    map.put("isv_code","app");
    return map;
  }

  /**
   * Passes a null web view, so the SDK shows the page itself, while _client still sends events to
   * Dart. activeAction is not changed here. Success replies put paySuccessOrders under "orderid".
   */
  private void showPage(final MethodCall call,final Result result, AlibcBasePage page, String url, String action,String type){
    AlibcShowParams showParams = getShowParams(call);
    AlibcTaokeParams taokeParams = getTaokeParams(call);
    Map<String,String> exParams = getExParams(call);
    final Map<String,Object> r = new HashMap<>();
    r.put("action",action);
    AlibcTradeCallback callback = new AlibcTradeCallback() {

      @Override
      public void onTradeSuccess(AlibcTradeResult tradeResult) {
        r.put("orderid",tradeResult.payResult.paySuccessOrders);
        r.put("error",0);
        result.success(r);
      }

      @Override
      public void onFailure(int code, String msg) {
        r.put("message", msg);
        r.put("error", code);
        result.success(r);
      }
    };
    if(page!=null){
      AlibcTrade.openByBizCode(this.activity,page,null,_client,new WebChromeClient(),type,showParams,taokeParams,exParams,callback);
    }else{
      AlibcTrade.openByUrl(this.activity, type, url, null, _client, new WebChromeClient(), showParams, taokeParams, exParams, callback);
    }
  }
  // Uses the "rect" argument (in dp) when given, otherwise fills the whole display.
  private FrameLayout.LayoutParams buildLayoutParams(MethodCall call){
    FrameLayout.LayoutParams layoutParams;
    Map<String,Object> rect = call.argument("rect");
    if(rect != null) {
      // "rect" must hold numeric left, top, width and height in dp. Each is cut to an int before
      // scaling. Example: left 10, top 20, width 300, height 400 at density 2 gives margins 20 and
      // 40 and a 600x800 view.
      layoutParams = new FrameLayout.LayoutParams(dp2px(this.activity, ((Number)rect.get("width")).intValue()), dp2px(this.activity, ((Number)rect.get("height")).intValue()));
      layoutParams.setMargins(dp2px(this.activity, ((Number)rect.get("left")).intValue()),
        dp2px(this.activity, ((Number)rect.get("top")).intValue()), 0, 0);
    }else{
      Display mdisp = this.activity.getWindowManager().getDefaultDisplay();
      Point mdispSize  = new Point();
      mdisp.getSize(mdispSize);
      // With no rect, the view takes the display's full pixel size at the top-left, with no
      // margins.
      layoutParams = new FrameLayout.LayoutParams(mdispSize.x, mdispSize.y);
    }
    return layoutParams;
  }
  private void showInWebView(final MethodCall call, final Result result, AlibcBasePage page, String url, final String action,String type){
    final Map<String,Object> r = new HashMap<>();
    r.put("action",action);
    activeAction = action;
    // This view gets only text zoom, JavaScript and the "zhw" bridge. Its client is supplied
    // through the SDK call below, and it is attached before the SDK loads into it. An earlier view
    // is detached and destroyed first.
    removeWebView();
    _webView = new WebView(this.activity);
    _webView.getSettings().setTextZoom(100);
    _webView.getSettings().setJavaScriptEnabled(true);
    _webView.addJavascriptInterface(new WebAppInterface(),"zhw");
    _webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    _webViewLayout = buildLayoutParams(call);
    this.activity.addContentView(_webView, _webViewLayout);
    // For "auth", a trade success sends no reply here, because the token arrives through
    // callCache. Other actions put paySuccessOrders under "orderId". Failures reply for every
    // action.
    AlibcTradeCallback callback = new AlibcTradeCallback() {
      @Override
      public void onTradeSuccess(AlibcTradeResult tradeResult) {
        Log.d("==zhw==", "showInWebView succees,"+action);
        if(action.equals("auth")){
        }else{
          r.put("orderId", tradeResult.payResult.paySuccessOrders);
          r.put("error", 0);
          result.success(r);
        }
      }

      @Override
      public void onFailure(int code, String msg) {
        r.put("error", code);
        r.put("message", msg);
        result.success(r);
      }
    };
    if(page!=null) {
      AlibcTrade.openByBizCode(this.activity, page, _webView, _client, new WebChromeClient(), type, getShowParams(call), getTaokeParams(call), getExParams(call), callback);
    }else {
      AlibcTrade.openByUrl(this.activity, type, url, _webView, _client, new WebChromeClient(), getShowParams(call), getTaokeParams(call), getExParams(call), callback);
    }
  }

  /**
   * Rounds to the nearest pixel. Example: 10 dp at density 2.75 gives 27.5, plus 0.5 is 28.
   */
  private int dp2px(Context context, float dp) {
    float scale = context.getResources().getDisplayMetrics().density;
    return (int) (dp * scale + 0.5F);
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
    return false;
  }


  /**
   * Used only for views built by showWebViewByCall; the SDK paths get a plain WebChromeClient.
   */
  public class PluginWebChromeClient extends WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      // Returning true suppresses the alert dialog; confirming it lets the page's script go on.
      result.confirm();
      return true;
    }
  }
  /**
   * Bridge methods run on a WebView background thread, not the main thread. callwith therefore
   * posts the channel call to the main looper, because platform channel calls must be made on the
   * main thread.
   */
  public class WebAppInterface {
    @JavascriptInterface
    public void callwith(String handlerName) {
      final Map<String,Object> obj = new HashMap<>();
      obj.put("handlerName",handlerName);
      obj.put("action", "jscall");
      obj.put("event","jscall");
      Handler mainHandler = new Handler(Looper.getMainLooper());
      Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
          channel.invokeMethod("onAliNotify", obj);
        }
      };
      mainHandler.post(myRunnable);
    }
  }
}
