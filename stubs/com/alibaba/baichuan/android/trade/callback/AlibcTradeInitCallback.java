// Stand-in for the Taobao trade SDK (a trade and sign-in service, not served here): only what
// FlutterAliPlugin calls.
package com.alibaba.baichuan.android.trade.callback;

public interface AlibcTradeInitCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
