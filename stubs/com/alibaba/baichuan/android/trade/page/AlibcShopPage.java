// Stand-in for the Taobao trade SDK (a trade and sign-in service, not served here): only what
// FlutterAliPlugin calls.
// The shop page of a shop id.
package com.alibaba.baichuan.android.trade.page;

public class AlibcShopPage extends AlibcBasePage {
    private final String shopId;

    public AlibcShopPage(String shopId) {
        this.shopId = shopId;
    }

    @Override
    public String genOpenUrl() {
        return "https://shop" + shopId + ".taobao.com";
    }
}
