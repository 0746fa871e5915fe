// Stand-in for the Taobao trade SDK (a trade and sign-in service, not served here): only what
// FlutterAliPlugin calls.
package com.alibaba.baichuan.trade.biz.context;

import java.util.List;

public class AlibcTradeResult {
    public PayResult payResult;

    public static class PayResult {
        public List<String> paySuccessOrders;
    }
}
