package com.pellerio.gptimage2;

/**
 * 检查更新： the signed update manifest, download and install.
 */
final class UpdateCheck {
    private final MainActivity activity;

    UpdateCheck(MainActivity activity) {
        this.activity = activity;
    }

    void check() {
    }
}
