/*
 * Packs the arguments of one generation run into a Runnable so it can be handed to a thread or
 * executor. run passes all nine fields unchanged to MainActivity.runGeneration. The slots array
 * and the pending counter are shared references, so any changes runGeneration makes to them are
 * visible to other holders of the same objects.
 */
package com.pellerio.gptimage2;

import java.util.concurrent.atomic.AtomicInteger;

public final class GenerationTask implements Runnable {
    public final MainActivity activity;
    public final ApiConfig config;
    public final String prompt;
    public final VideoJobParams request;
    public final String outputDir;
    public final int count;
    public final MainActivity.GenerationSlot[] slots;
    public final AtomicInteger pending;
    public final String taskId;

    public GenerationTask(final MainActivity activity, final ApiConfig config, final String prompt, final VideoJobParams request, final String outputDir, final int count, final MainActivity.GenerationSlot[] slots, final AtomicInteger pending, final String taskId) {
        this.activity = activity;
        this.config = config;
        this.prompt = prompt;
        this.request = request;
        this.outputDir = outputDir;
        this.count = count;
        this.slots = slots;
        this.pending = pending;
        this.taskId = taskId;
    }
    
    @Override
    public final void run() {
        MainActivity.runGeneration(this.activity, this.config, this.prompt, this.request, this.outputDir, this.count, this.slots, this.pending, this.taskId);
    }
}
