// Stand-in for the Taobao trade SDK (a trade and sign-in service, not served here): only what
// FlutterAliPlugin calls.
package com.alibaba.baichuan.trade.common;

public class AlibcTradeCommon {
    public static void turnOffDebug() {
    }
}
