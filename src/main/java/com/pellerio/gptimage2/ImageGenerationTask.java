/*
 * Packages one image generation request as a Runnable. The constructor captures every argument,
 * and run forwards them unchanged to MainActivity.runGeneration on whichever thread runs the task.
 */
package com.pellerio.gptimage2;

import java.util.concurrent.atomic.AtomicInteger;

public final class ImageGenerationTask implements Runnable {
    public final MainActivity activity;
    public final ApiConfig profile;
    public final String prompt;
    public final ImageGenerationRequest request;
    public final String size;
    public final String quality;
    public final MainActivity.GenerationSlot[] images;
    public final int count;
    public final String outputDir;
    /**
     * An AtomicInteger, so tasks built with the same instance can update one count from different
     * threads without locking.
     */
    public final AtomicInteger pendingCount;

    public ImageGenerationTask(MainActivity activity, ApiConfig profile, String prompt, ImageGenerationRequest request, String size, String quality, MainActivity.GenerationSlot[] images, int count, String outputDir, AtomicInteger pendingCount) {
        this.activity = activity;
        this.profile = profile;
        this.prompt = prompt;
        this.request = request;
        this.size = size;
        this.quality = quality;
        this.images = images;
        this.count = count;
        this.outputDir = outputDir;
        this.pendingCount = pendingCount;
    }

    @Override
    public final void run() {
        MainActivity.runGeneration(this.activity, this.profile, this.prompt, this.request, this.size, this.quality, this.images, this.count, this.outputDir, this.pendingCount);
    }
}
