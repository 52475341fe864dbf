/*
 * Immutable holder for a video URL, task id and raw JSON, storing each null argument as "".
 */
package com.pellerio.gptimage2;

final class AssetRef {
    final String videoUrl;
    final String taskId;
    final String rawJson;

    AssetRef(String videoUrl, String taskId, String rawJson) {
        this.videoUrl = videoUrl == null ? "" : videoUrl;
        this.taskId = taskId == null ? "" : taskId;
        this.rawJson = rawJson == null ? "" : rawJson;
    }
}
