// Stand-in for the Taobao trade SDK (a trade and sign-in service, not served here): only what
// FlutterAliPlugin calls.
package com.alibaba.baichuan.android.trade.page;

public abstract class AlibcBasePage {
    public abstract String genOpenUrl();
}
