package com.pellerio.gptimage2;

/**
 * 音乐工作台： the audio pages (speech, transcription, music-reference upload) and music creation.
 */
final class MusicWorkbench {
    private final MainActivity activity;

    MusicWorkbench(MainActivity activity) {
        this.activity = activity;
    }

    void show() {
    }
}
