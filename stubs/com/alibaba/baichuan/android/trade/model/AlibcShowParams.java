// Stand-in for the Taobao trade SDK (a trade and sign-in service, not served here): only what
// FlutterAliPlugin calls.
package com.alibaba.baichuan.android.trade.model;

// With no screens of its own, the stand-in opens every page the same way, whatever the open type.
public class AlibcShowParams {
    public AlibcShowParams(OpenType openType) {
    }
}
