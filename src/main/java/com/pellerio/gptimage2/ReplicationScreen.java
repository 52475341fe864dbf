package com.pellerio.gptimage2;

/**
 * 视频复刻： a video replicated from reference media through a prompt step and a video step.
 */
final class ReplicationScreen {
    private final MainActivity activity;

    ReplicationScreen(MainActivity activity) {
        this.activity = activity;
    }

    void show() {
    }
}
