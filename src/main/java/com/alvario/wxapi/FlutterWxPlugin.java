/*
 * Bridges the Flutter method channel "zhw_alvario" to static helpers on WXEntryActivity.
 * registerWith creates the channel and builds one instance from the registrar's activity and
 * context, then sets it as both call handler and activity-result listener. isWxInstalled and
 * launchApp reply at once with the helper's return value. auth replies later: its pending result
 * goes into the static callCache, and the static onAuthRespCode supplies the response under the
 * same "auth" key.
 */
package com.alvario.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calvezo.wxapi.WXEntryActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

import net.calvezo.FlutterPluginSync;

public class FlutterWxPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {

    private final static String CHANNEL_NAME = "zhw_alvario";

    private Activity activity;
    private Context context;

    /**
     * Static so that onAuthRespCode, which runs without an instance, reaches the same cache that
     * auth filled; entries are keyed by method name.
     */
    static FlutterPluginSync callCache = new FlutterPluginSync();
    static MethodChannel channel;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        FlutterWxPlugin instance = new FlutterWxPlugin(registrar.activity(), registrar.activeContext());
        registrar.addActivityResultListener(instance);
        channel.setMethodCallHandler(instance);
    }

    private FlutterWxPlugin(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Unknown method names get notImplemented, so the Dart side receives a missing-plugin
        // error instead of waiting forever.
        switch (call.method) {
            case "isWxInstalled":
                isWxInstalled(call, result);
                break;
            case "launchApp":
                launchApp(call, result);
                break;
            case "auth":
                auth(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void isWxInstalled(MethodCall call, MethodChannel.Result result) {
        String apiKey = call.argument("apiKey");
        result.success(WXEntryActivity.isWxInstalled(context, apiKey));
    }

    private void launchApp(MethodCall call, MethodChannel.Result result) {
        String apiKey = call.argument("apiKey");
        result.success(WXEntryActivity.launchApp(context, apiKey));
    }

    private void auth(MethodCall call, MethodChannel.Result result) {
        String apiKey = call.argument("apiKey");
        String scope = call.argument("scope");
        String state = call.argument("state");
        WXEntryActivity.sendAuth(context, apiKey, scope, state);

        // 结果延迟到onAuthRespCode()回调中返回
        callCache.addCache("auth", result,false);
    }

    /**
     * Packs the code and error number into a map with keys "code" and "error" and passes it to
     * callCache under "auth", the key auth stored its result with.
     */
    public static void onAuthRespCode(String code, int errCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("error", errCode);
        callCache.setResult("auth", params,true);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Always returns false, so this plugin never consumes an activity result and other
        // listeners still receive it.
        return false;
    }
}
