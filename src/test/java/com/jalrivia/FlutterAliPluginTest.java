/*
 * Exercises the zhw_jalrivia channel: trade SDK session and page calls, a web view the plug-in
 * lays over the activity's content, the events it sends to Dart as onAliNotify calls, auth from
 * tokens in page URLs, payment, and bringing the main activity forward. webView() depends on the
 * plug-in adding its view as the last child of android.R.id.content. lastEvent() depends on
 * DartSide recording every call from Java in fromJava. Auth calls stay pending until a page URL
 * carries a token and a user id, and then every waiting call gets the same map.
 */
package com.jalrivia;

import static net.calvezo.zhwapp.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import net.calvezo.zhwapp.DartSide;
import net.calvezo.zhwapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FlutterAliPluginTest {
    private final DartSide dart = new DartSide();

    private Object call(String method, Object... pairs) {
        return dart.call("zhw_jalrivia", method, args(pairs));
    }

    private Map<?, ?> callForMap(String method, Object... pairs) {
        return (Map<?, ?>) call(method, pairs);
    }

    /** The plug-in's web view, the last view added over the screen. */
    private WebView webView() {
        ViewGroup content = dart.activity.findViewById(android.R.id.content);
        // Each show or page call adds a new view, so after a second one this returns the newer
        // view.
        return (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    /** The last event the plug-in sent to Dart. */
    private Map<?, ?> lastEvent() {
        // Only the latest recorded call is checked, and it must be onAliNotify. fromJava keeps
        // growing for the life of the DartSide.
        MethodCall call = dart.fromJava.get(dart.fromJava.size() - 1);
        assertEquals("onAliNotify", call.method);
        return (Map<?, ?>) call.arguments;
    }

    @Test
    public void initLoginLogoutAndTaokeParams() {
        // The init reply has no "action" key, unlike the showLogin and logout replies.
        assertEquals(args("error", 0, "message", "init ok"), callForMap("init"));

        Map<?, ?> login = callForMap("showLogin");
        assertEquals(0, login.get("error"));
        assertEquals(true, login.get("isLogined"));
        assertEquals("stand-in user", login.get("userNick"));
        // Already logged in: the session comes back at once.
        login = callForMap("showLogin");
        assertEquals("showLogin", login.get("action"));
        assertEquals("stand-in-open-id", login.get("openId"));
        // Logout gives the same map whether or not a session exists, so a second logout is not an
        // error.
        assertEquals(args("action", "logout", "error", 0), callForMap("logout"));
        assertEquals(args("action", "logout", "error", 0), callForMap("logout"));

        // setTaobaokeParams replies with a plain boolean. The values go into the SDK's static
        // Taoke params, which are read back here.
        assertEquals(true, call("setTaobaokeParams", "mmpid", "mm_1_2_3", "adzoneid", "456"));
        assertEquals("mm_1_2_3", AlibcTradeSDK.getTaokeParams().pid);
        assertEquals("456", AlibcTradeSDK.getTaokeParams().adzoneid);
        // Missing values fall back to the literal defaults.
        call("setTaobaokeParams");
        assertEquals("YOUR_TAOKE_PID", AlibcTradeSDK.getTaokeParams().pid);
    }

    @Test
    public void sdkPagesReplyFromTheTradeCallback() {
        Object[][] cases = {{"showTaokeItemById", "itemId", "1"}, {"showTaokeItemByUrl", "url", "https://example.com/i"},
            {"shopPage", "shopId", "2"}};
        for (Object[] c : cases) {
            // Every page call passes "opentype" as "native", and each reply's action repeats the
            // method name.
            Map<?, ?> reply = callForMap((String) c[0], c[1], c[2], "opentype", "native");
            assertEquals(c[0], reply.get("action"));
            // The stand-in SDK has no screens of its own, so no trade takes place.
            assertEquals(-1, reply.get("error"));
        }
    }

    @Test
    public void webViewOpensOverTheScreenAndIsControlled() {
        // The width 100.7 is a double, but the check below expects 100 before scaling, so the
        // fraction is dropped. At density 1, keeping it would give (int)(100.7 + 0.5) = 101, not
        // 100.
        assertEquals(true, call("showWebView", "url", "https://example.com/a",
                "rect", args("left", 10, "top", 20, "width", 100.7, "height", 200)));
        WebView view = webView();
        ShadowWebView shadow = shadowOf(view);
        assertEquals("https://example.com/a", shadow.getLastLoadedUrl());
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) view.getLayoutParams();
        float density = dart.activity.getResources().getDisplayMetrics().density;
        // Dp become pixels by multiplying by the density and rounding half up. At density 2, width
        // 100 gives 200 and top 20 gives 40.
        assertEquals((int) (100 * density + 0.5f), layout.width);
        assertEquals((int) (20 * density + 0.5f), layout.topMargin);

        // webCanGoBack replies with a map holding "code" and "can", unlike the plain boolean
        // replies of the other web calls.
        assertEquals(args("code", 0, "can", false), callForMap("webCanGoBack"));
        // Two history entries are pushed so the shadow reports a page to go back to.
        shadow.pushEntryToHistory("https://example.com/a");
        shadow.pushEntryToHistory("https://example.com/b");
        assertEquals(true, callForMap("webCanGoBack").get("can"));
        assertEquals(true, call("webGoBack"));
        assertEquals(1, shadow.getGoBackInvocations());
        // webGoForward and webRefresh are checked only for their true reply.
        assertEquals(true, call("webGoForward"));
        assertEquals(true, call("webRefresh"));
        assertEquals(true, call("inject", "script", "document.title"));
        assertEquals("document.title", shadow.getLastEvaluatedJavascript());

        assertEquals(true, call("showHideWebView", "show", false));
        // Hiding takes the view off its parent as well as making it invisible.
        assertNull(view.getParent());
        assertEquals(View.INVISIBLE, view.getVisibility());
        // Hiding or showing twice leaves the view as it is.
        assertEquals(true, call("showHideWebView", "show", false));
        assertEquals(true, call("showHideWebView", "show", true));
        assertEquals(true, call("showHideWebView", "show", true));
        // Showing again puts back the same WebView object as the last content child, rather than a
        // new one.
        assertEquals(view, webView());

        // A hidden view can be popped too.
        assertEquals(true, call("showHideWebView", "show", false));
        // popWebView works on a hidden view, which by now has no parent.
        assertEquals(true, call("popWebView"));
        assertNull(view.getParent());
        // No web view any more.
        assertEquals(false, callForMap("webCanGoBack").get("can"));
        assertEquals(false, call("inject", "script", "1"));
        // With no view, show replies false while hide still replies true.
        assertEquals(false, call("showHideWebView", "show", true));
        assertEquals(true, call("showHideWebView", "show", false));
    }

    @Test
    public void webPagesOfItemsAndShopsFillTheScreen() {
        // Item and shop pages reply with {"error": 0} instead of true, and size the view to the
        // display width.
        assertEquals(args("error", 0), callForMap("showTaokeItemByUrlWeb", "url", "https://example.com/item"));
        assertEquals("https://example.com/item", shadowOf(webView()).getLastLoadedUrl());
        int width = dart.activity.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals(width, webView().getLayoutParams().width);
        // Without an argument, the default item and shop.
        callForMap("showTaokeItemByUrlWeb", "url", "");
        assertEquals("https://detail.tmall.com/item.htm?id=558653059769", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(args("error", 0), callForMap("shopPageWeb", "shopId", "77"));
        // The shop id goes into the host name: "77" gives shop77.
        assertEquals("https://shop77.taobao.com", shadowOf(webView()).getLastLoadedUrl());
        // With no arguments at all, a fixed default shop is loaded.
        callForMap("shopPageWeb");
        assertEquals("https://shop143269495.taobao.com", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void pageEventsReachDart() {
        call("showWebView", "url", "https://example.com/a");
        WebView view = webView();
        WebViewClient client = shadowOf(view).getWebViewClient();

        // shouldOverrideUrlLoading returns false for pages it lets through, so the web view loads
        // them itself, and it reports each one as pageLoading.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/b"));
        assertEquals(args("action", "showWebView", "event", "pageLoading", "url", "https://example.com/b"), lastEvent());
        // Each new web view blocks the login page until setBlockUrl says otherwise.
        client.shouldOverrideUrlLoading(view, "https://login.m.taobao.com/login.htm");
        assertEquals("pageBlocked", lastEvent().get("event"));
        // setBlockUrl replaces the default pattern rather than adding to it. After it, the login
        // page loads and a URL containing /ads/ is blocked.
        call("setBlockUrl", "url", "/ads/");
        client.shouldOverrideUrlLoading(view, "https://login.m.taobao.com/login.htm");
        assertEquals("pageLoading", lastEvent().get("event"));
        client.shouldOverrideUrlLoading(view, "https://example.com/ads/1");
        assertEquals("pageBlocked", lastEvent().get("event"));

        // An alert is answered, so the page's script goes on.
        boolean[] answered = {false};
        // The receiver runs once the result is confirmed or cancelled, so answered[0] shows that
        // the alert was closed.
        shadowOf(view).getWebChromeClient().onJsAlert(view, "https://example.com/b", "hi", new JsResult(r -> answered[0] = true));
        assertTrue(answered[0]);

        client.onPageFinished(view, "https://example.com/b");
        assertEquals("pageFinished", lastEvent().get("event"));
        assertEquals("https://example.com/b", lastEvent().get("url"));

        ((FlutterAliPlugin.WebAppInterface) shadowOf(view).getJavascriptInterface("zhw")).callwith("goHome");
        // The bridge call reaches Dart only after the main looper is idled, so it is posted to the
        // main thread rather than sent at once.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(args("handlerName", "goHome", "action", "jscall", "event", "jscall"), lastEvent());
    }

    @Test
    public void authAnswersEveryWaitingCallWhenThePageCarriesTheToken() {
        // Each auth call opens its own web view loading the given url.
        DartSide.Reply first = dart.send("zhw_jalrivia", "auth", args("url", "https://example.com/oauth"));
        WebView view = webView();
        assertEquals("https://example.com/oauth", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        DartSide.Reply second = dart.send("zhw_jalrivia", "auth", args("url", "https://example.com/oauth"));
        WebView secondView = webView();

        // A token without a user id is no login.
        client.shouldOverrideUrlLoading(view, "https://example.com/cb?access_token=t0");
        // Still false, which shows that the token alone did not answer the call.
        assertFalse(first.isDone());
        // The answering URL goes through the second view's client, yet both calls get the answer,
        // so waiting calls are shared across views.
        shadowOf(secondView).getWebViewClient().onPageFinished(secondView,
                "https://example.com/cb?x=1#access_token=t1&taobao_user_id=42&taobao_user_nick=%E5%B0%8F%E7%8E%8B");
        // The token is read from the fragment after '#', and the query "x=1" is ignored. The
        // percent-encoded nick comes back decoded, every value stays a string, for example "42",
        // and "error" 0 is added.
        Map<String, Object> expected = args("access_token", "t1", "taobao_user_id", "42", "taobao_user_nick", "小王", "error", 0);
        assertEquals(expected, first.await());
        assertEquals(expected, second.await());

        // After a login the block pattern is cleared.
        client.shouldOverrideUrlLoading(view, "https://login.m.taobao.com/x");
        assertEquals("pageLoading", lastEvent().get("event"));
        // The token may also come as a query.
        DartSide.Reply third = dart.send("zhw_jalrivia", "auth", args("url", ""));
        // An empty url loads the same default item page as showTaokeItemByUrlWeb.
        assertEquals("https://detail.tmall.com/item.htm?id=558653059769", shadowOf(webView()).getLastLoadedUrl());
        // The first view's client answers the third call, so any view's client can answer.
        client.shouldOverrideUrlLoading(view, "https://example.com/cb?access_token=t2&taobao_user_id=43");
        assertEquals("t2", ((Map<?, ?>) third.await()).get("access_token"));
    }

    @Test
    public void payOrderAnswersFromThePaymentSdk() {
        Map<?, ?> reply = callForMap("payOrder", "orderInfo", "out_trade_no=1&total_amount=0.01");
        assertEquals("payOrder", reply.get("action"));
        assertEquals(0, reply.get("error"));
        // The stand-in payment service leaves every order unpaid.
        assertEquals("4000", reply.get("code"));
        // code and statusCode both carry the payment result status as text.
        assertEquals("4000", reply.get("statusCode"));
        assertTrue(((String) reply.get("statusMessage")).startsWith("unpaid"));

        // Without orderInfo, the reply uses "code" -1 rather than "error" and has no action key.
        assertEquals(args("code", -1, "message", "invalid argument order info empty"), callForMap("payOrder"));
    }

    @Test
    public void bringupStartsMainActivity() {
        assertEquals(true, call("bringup"));
        // The activity is started from the application context, which is why the intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName("com.calvezo", MainActivity.class.getName()), intent.getComponent());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
