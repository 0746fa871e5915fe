// Stand-in for the Taobao trade SDK (a trade and sign-in service, not served here): only what
// FlutterAliPlugin calls.
package com.alibaba.baichuan.trade.biz;

public class AlibcTradeBiz {
    public static void turnOffDebug() {
    }
}
