/*
 * Drives the WeChat entry points through DartSide the way Dart would, and checks the replies to
 * install and launch queries, pending auth calls and share building. An auth call stays open until
 * WXEntryActivity gets a response through onResp, which wechatAnswers simulates by building the
 * activity under Robolectric. Every auth call still waiting at that moment gets the same answer
 * map.
 */
package com.alvario.wxapi;

import static net.calvezo.zhwapp.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvezo.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.Map;

import net.calvezo.zhwapp.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterWxPluginTest {
    private final DartSide dart = new DartSide();

    /**
     * Sends without waiting, so a test can start several auth calls and settle them later with one
     * response.
     */
    private DartSide.Reply auth() {
        return dart.send("zhw_alvario", "auth", args("apiKey", "wx0", "scope", "snsapi_userinfo", "state", "s"));
    }

    /** Plays WeChat calling the app back with a response. */
    private static WXEntryActivity wechatAnswers(BaseResp resp) {
        // setup() takes the activity through create, start and resume, so onResp runs on a live
        // activity whose isFinishing can then be checked.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(resp);
        return entry;
    }

    private static SendAuth.Resp authResp(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void installedAndLaunchAnswerWithTheSdk() {
        // WeChat is not on this machine, so the SDK says no to both.
        assertEquals(false, dart.call("zhw_alvario", "isWxInstalled", args("apiKey", "wx0")));
        assertEquals(false, dart.call("zhw_alvario", "launchApp", args("apiKey", "wx0")));
    }

    @Test
    public void authWaitsForWeChatAndEveryWaitingCallGetsTheCode() {
        DartSide.Reply first = auth();
        DartSide.Reply second = auth();
        // isDone idles the main looper first, so false here means nothing queued on it answered
        // the call.
        assertFalse(first.isDone());
        WXEntryActivity entry = wechatAnswers(authResp(BaseResp.ErrCode.ERR_OK, "code1"));
        Map<String, Object> expected = args("code", "code1", "error", 0);
        assertEquals(expected, first.await());
        assertEquals(expected, second.await());
        // The entry activity finishes itself once it has handled the response.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void authErrorsMapToTheirCodes() {
        // Each pair is an SDK error code and the error value the plug-in puts in its reply. For
        // example, ERR_USER_CANCEL must come back as -3, and the reply's code is empty even though
        // the response carried "ignored".
        int[][] cases = {
            {BaseResp.ErrCode.ERR_AUTH_DENIED, -4},
            {BaseResp.ErrCode.ERR_USER_CANCEL, -3},
            {BaseResp.ErrCode.ERR_SENT_FAILED, -1},
        };
        for (int[] c : cases) {
            DartSide.Reply reply = auth();
            wechatAnswers(authResp(c[0], "ignored"));
            Map<?, ?> answer = (Map<?, ?>) reply.await();
            assertEquals(c[1], answer.get("error"));
            assertEquals("", answer.get("code"));
        }
        // A successful response that is no auth response, such as a share, carries no code.
        DartSide.Reply reply = auth();
        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = BaseResp.ErrCode.ERR_OK;
        wechatAnswers(shared);
        assertEquals("", ((Map<?, ?>) reply.await()).get("code"));
    }

    @Test
    public void shareLinkToCircleBuildsTheShareWithTheIcon() {
        // There is no assertion, so this passes as long as building and sending the share raises
        // no exception.
        WXEntryActivity.shareLinkToCircle(dart.activity, "wx0", "https://example.com/item");
    }
}
