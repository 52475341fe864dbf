package com.pellerio.gptimage2;

import android.widget.LinearLayout;

/**
 * 音乐工作台： the audio pages (speech, transcription, music-reference upload) and music creation.
 */
final class MusicWorkbench {
    private final MainActivity activity;

    MusicWorkbench(MainActivity activity) {
        this.activity = activity;
    }

    void show() {
        DialogBuilder ui = activity.ui;
        LinearLayout column = activity.showColumn();
        activity.addEntry(column, "返回首页", activity::showHome);
        column.addView(ui.createTitle("音乐工作台"));
        ui.addSpaced(column, ui.createText("配音、转写与音乐参考上传；完成后回到这里。", 13, MainActivity.HINT));
        activity.addEntry(column, "文字配音", () -> openPage("speech"));
        activity.addEntry(column, "音频转文字", () -> openPage("transcript"));
        activity.addEntry(column, "上传音乐参考", () -> openPage("upload"));
    }

    private void openPage(String type) {
        activity.showPanel(new AudioTaskPage(activity, activity.config, activity.executor, activity.handler, activity.ui, type, this::show));
    }
}
