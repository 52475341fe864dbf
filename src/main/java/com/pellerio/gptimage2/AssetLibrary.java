package com.pellerio.gptimage2;

/**
 * 资产库： the account's generated images, synced with the server.
 */
final class AssetLibrary {
    private final MainActivity activity;

    AssetLibrary(MainActivity activity) {
        this.activity = activity;
    }

    void show() {
    }
}
