package com.pellerio.gptimage2;

/**
 * 任务中心： the server's task list; finished tasks are taken in like a live generation.
 */
final class TaskCentre {
    private final MainActivity activity;

    TaskCentre(MainActivity activity) {
        this.activity = activity;
    }

    void show() {
    }
}
