package com.pellerio.gptimage2;

/**
 * 网页工作室： the studio's web pages in a WebView, packaged pages served from assets.
 */
final class StudioWebScreen {
    private final MainActivity activity;

    StudioWebScreen(MainActivity activity) {
        this.activity = activity;
    }

    void show() {
    }
}
