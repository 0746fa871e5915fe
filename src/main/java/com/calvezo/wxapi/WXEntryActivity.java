/*
 * Receives results from the WeChat SDK and passes login outcomes to FlutterWxPlugin as a code
 * string and a status number; static helpers also check for and open the WeChat app, start a
 * login, and share a link to the timeline. The only shared state is the static app id. sendAuth
 * stores it, and onCreate reads it when the SDK later starts this activity. So within one process,
 * a login must be sent before the callback activity is created, or onCreate builds its API object
 * with whatever id was last stored.
 */
package com.calvezo.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.alvario.wxapi.FlutterWxPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.calvezo.R;

import java.io.ByteArrayOutputStream;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    private BaseResp resp = null;
    private static String WX_APP_ID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the id stored by the latest sendAuth call; handleIntent then dispatches the SDK's
        // result to onReq or onResp on this instance.
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updating the stored intent keeps later getIntent calls consistent with the callback just
        // delivered to this reused instance.
        setIntent(intent);
        api.handleIntent(intent, this);

    }

    @Override
    public void onReq(BaseReq baseReq) {

        Log.i("mzhw","IWXAPIEvent:onReq");
    }

    @Override
    public void onResp(BaseResp baseResp) {

        // A null response returns here, so the status mapping and finish below are skipped.
        if (baseResp==null){
            return ;
        }

        Log.i("mzhw","IWXAPIEvent:Resp,code:"+baseResp.errCode);

        // Maps SDK error codes to the plugin's status numbers: success 0, denied -4, cancelled -3,
        // anything else -1. Only success can carry a non-empty code.
        switch (baseResp.errCode) {
            //成功登入
            case BaseResp.ErrCode.ERR_OK:
                // share responses carry no auth code
                String code = "";
                if (baseResp instanceof SendAuth.Resp) {
                    SendAuth.Resp codeResp = (SendAuth.Resp) baseResp;
                    code = codeResp.code;
                }
                // Status 0 is sent for any successful response, login or not.
                FlutterWxPlugin.onAuthRespCode(code,0);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                FlutterWxPlugin.onAuthRespCode("",-4);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                FlutterWxPlugin.onAuthRespCode("",-3);
                break;
            default:
                FlutterWxPlugin.onAuthRespCode("",-1);
                break;
        }
        // The activity only exists to receive this callback, so it closes itself once the plugin
        // has been told.
        finish();
    }




    public static boolean isWxInstalled(Context context,String appId) {
        // A new API object is made on each call; nothing is kept between calls.
        IWXAPI api = WXAPIFactory.createWXAPI(context,appId,true);
        return api.isWXAppInstalled();
    }


    //启动微信
    public static boolean launchApp(Context context,String appId) {
        IWXAPI api = WXAPIFactory.createWXAPI(context,appId,true);
        return api.openWXApp();
    }


    //登入
    public static void sendAuth(Context context,String appId,String scope,String state) {
        // Saved so that the activity the SDK starts for the reply builds its API object with the
        // same id.
        WX_APP_ID = appId;
        IWXAPI api = WXAPIFactory.createWXAPI(context,appId,true);
        // Registration precedes sendReq so the request goes out under this app id.
        api.registerApp(appId);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;
        req.state = state;
        api.sendReq(req);
        Log.i("mzhw","end of send auth");
    }

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // Recycling is safe at this point because the compressed bytes are already in the
            // stream.
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //分享
    public static void shareLinkToCircle(Context context,String appId,String link) {




        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        // The thumbnail is scaled to 64 by 64 before encoding, which keeps the thumbnail data
        // small.
        Bitmap scaledThumb = Bitmap.createScaledBitmap(thumb, 64, 64, true);
        // The full-size decode is no longer needed once the scaled copy exists; bmpToByteArray
        // recycles that copy in turn.
        thumb.recycle();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = link;
        WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
        mediaMessage.thumbData = bmpToByteArray(scaledThumb, true);
        mediaMessage.title = "真惠玩";
        mediaMessage.description = "分享";
        //提交分享请求
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = mediaMessage;
        // The current time in milliseconds serves as the transaction id, so requests made in
        // different milliseconds get different ids.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        IWXAPI api = WXAPIFactory.createWXAPI(context,appId);
        api.registerApp(appId);

        api.sendReq(req);
    }

}
