/*
 * Shows a title, a back button, a horizontal row of page buttons and a WebView that fills the
 * remaining height. Every resource request the WebView makes goes through
 * AssetInterceptor.interceptRequest. Navigations that UrlChecks.isWebPage rejects leave the
 * WebView and go to another app through ACTION_VIEW. Each button and the first load build their
 * address from the same fixed host plus a PAGES path, starting with the purchase page.
 */
package com.pellerio.gptimage2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * The studio web screen (网页工作室): the studio's web pages in a WebView, packaged pages served from assets.
 */
final class StudioWebScreen {
    /** The page routes of AssetInterceptor.isPageRoute with their button labels. */
    private static final String[][] PAGES = {
        {"/purchase.html", "购买"},
        {"/personal-center.html", "个人中心"},
        {"/skill-market.html", "技能市场"},
        {"/asset-center.html", "资产中心"},
        {"/api.html", "接口"},
        {"/offline.html", "离线"},
        {"/audio-mobile.html", "音频"},
    };

    private final MainActivity activity;

    StudioWebScreen(MainActivity activity) {
        this.activity = activity;
    }

    void show() {
        DialogBuilder ui = activity.ui;
        LinearLayout column = ui.createColumn();
        column.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        activity.setScreen(column);
        column.addView(ui.createTitle("网页工作室"));
        Button back = ui.createButton("返回首页", false);
        back.setOnClickListener(v -> activity.showHome());
        ui.addSpaced(column, back);
        // If the interceptor cannot be built, the screen keeps only its title, back button and the
        // error, and no WebView is created.
        AssetInterceptor interceptor;
        try {
            interceptor = new AssetInterceptor(activity);
        } catch (Exception e) {
            ui.addSpaced(column, ui.createText("网页资源读取失败：" + e.getMessage(), 13, MainActivity.HINT));
            return;
        }
        WebView web = new WebView(activity);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null return lets the WebView load normally; any response interceptRequest
                // returns is used in place of the network.
                return interceptor.interceptRequest(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps web pages in this WebView; anything else is handed to
                // another app, and when no app can take it the link is dropped while true still
                // cancels the load.
                if (UrlChecks.isWebPage(request.getUrl().toString())) return false;
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }
        });
        LinearLayout row = new LinearLayout(activity);
        for (String[] page : PAGES) {
            Button button = ui.createButton(page[1], false);
            // Each lambda captures its own PAGES row, so every button loads its own path.
            button.setOnClickListener(v -> web.loadUrl("https://studio.example" + page[0]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(ui.dp(8));
            row.addView(button, params);
        }
        HorizontalScrollView rowScroll = new HorizontalScrollView(activity);
        rowScroll.addView(row);
        ui.addSpaced(column, rowScroll);
        // Height 0 with weight 1 gives the WebView all height left after the title, back button
        // and page row.
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        webParams.topMargin = ui.dp(10);
        column.addView(web, webParams);
        web.loadUrl("https://studio.example" + PAGES[0][0]);
    }
}
