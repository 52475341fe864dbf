package com.pellerio.gptimage2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable job settings. Strings are trimmed, and null values are replaced by defaults, so no
 * field is ever null.
 */
final class VideoJobParams {
    final String prompt;
    final String model;
    final String aspectRatio;
    final String size;
    final String resolution;
    final int fps;
    final List<ImageBytes> images;
    final List<ImageBytes> videos;
    final List<ImageBytes> audios;
    final String title;
    final String subtitle;
    final String type;

    VideoJobParams(
            String prompt,
            String model,
            String aspectRatio,
            String size,
            String resolution,
            int fps,
            List<ImageBytes> images,
            List<ImageBytes> videos,
            List<ImageBytes> audios,
            String title,
            String subtitle) {
        // The type defaults to "video".
        this(prompt, model, aspectRatio, size, resolution, fps, images, videos, audios, title, subtitle, "video");
    }

    VideoJobParams(
            String prompt,
            String model,
            String aspectRatio,
            String size,
            String resolution,
            int fps,
            List<ImageBytes> images,
            List<ImageBytes> videos,
            List<ImageBytes> audios,
            String title,
            String subtitle,
            String type) {
        this.prompt = prompt == null ? "" : prompt.trim();
        this.model = model == null ? "" : model.trim();
        // Only null gets the default. A blank string stays blank after trimming.
        this.aspectRatio = aspectRatio == null ? "9:16" : aspectRatio.trim();
        this.size = size == null ? "480x854" : size.trim();
        this.resolution = resolution == null ? "480P" : resolution.trim();
        // Clamps fps to 4..30, so 2 becomes 4 and 60 becomes 30.
        this.fps = Math.max(4, Math.min(fps, 30));
        // The lists are copied and wrapped, so later changes to the caller's lists do not show
        // here.
        this.images = images == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(images));
        this.videos = videos == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(videos));
        this.audios = audios == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(audios));
        this.title = title == null ? "" : title.trim();
        this.subtitle = subtitle == null ? "" : subtitle.trim();
        // Unlike the other fields, a blank type also falls back to "video".
        this.type = type == null || type.trim().isEmpty() ? "video" : type.trim();
    }

    /**
     * The new subtitle goes through the same trimming, and null becomes "".
     */
    VideoJobParams withSubtitle(String nextSubtitle) {
        return new VideoJobParams(prompt, model, aspectRatio, size, resolution, fps, images, videos, audios, title, nextSubtitle, type);
    }
}
