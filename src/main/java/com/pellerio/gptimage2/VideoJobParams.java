/*
 * Immutable set of inputs for a generation job. The constructor trims strings, replaces nulls with
 * defaults, clamps the duration and copies each media list into an unmodifiable list. The shorter
 * constructor fixes the type to "video", and withRequestId rebuilds the object with only the
 * request id changed.
 */
package com.pellerio.gptimage2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class VideoJobParams {
    final String prompt;
    final String model;
    final String aspectRatio;
    final String size;
    final String resolution;
    final int durationSeconds;
    final List<ImageBytes> images;
    final List<ImageBytes> videos;
    final List<ImageBytes> audios;
    final String deviceId;
    final String requestId;
    final String type;

    VideoJobParams(
            String prompt,
            String model,
            String aspectRatio,
            String size,
            String resolution,
            int durationSeconds,
            List<ImageBytes> images,
            List<ImageBytes> videos,
            List<ImageBytes> audios,
            String deviceId,
            String requestId) {
        this(prompt, model, aspectRatio, size, resolution, durationSeconds, images, videos, audios, deviceId, requestId, "video");
    }

    VideoJobParams(
            String prompt,
            String model,
            String aspectRatio,
            String size,
            String resolution,
            int durationSeconds,
            List<ImageBytes> images,
            List<ImageBytes> videos,
            List<ImageBytes> audios,
            String deviceId,
            String requestId,
            String type) {
        this.prompt = prompt == null ? "" : prompt.trim();
        this.model = model == null ? "" : model.trim();
        // Null falls back to portrait defaults "9:16", "480x854" and "480P"; an empty string is
        // kept as it is.
        this.aspectRatio = aspectRatio == null ? "9:16" : aspectRatio.trim();
        this.size = size == null ? "480x854" : size.trim();
        this.resolution = resolution == null ? "480P" : resolution.trim();
        // Clamps the duration to 4..30 s, so 2 becomes 4 and 60 becomes 30.
        this.durationSeconds = Math.max(4, Math.min(durationSeconds, 30));
        // Each list is copied before being wrapped, so later changes to the caller's list do not
        // reach this object; a null list becomes an empty one.
        this.images = images == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(images));
        this.videos = videos == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(videos));
        this.audios = audios == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(audios));
        this.deviceId = deviceId == null ? "" : deviceId.trim();
        this.requestId = requestId == null ? "" : requestId.trim();
        // A null or blank type such as "  " becomes "video"; any other value is trimmed.
        this.type = type == null || type.trim().isEmpty() ? "video" : type.trim();
    }

    /**
     * The new request id goes through the same trimming, and null becomes "".
     */
    VideoJobParams withRequestId(String nextRequestId) {
        return new VideoJobParams(prompt, model, aspectRatio, size, resolution, durationSeconds, images, videos, audios, deviceId, nextRequestId, type);
    }
}
