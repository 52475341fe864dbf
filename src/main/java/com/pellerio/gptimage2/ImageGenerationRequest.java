/*
 * Builds normalized image generation parameters. Each text field is trimmed, and null gets a
 * default ("1:1", "1K", "1024x1024", or empty). The count is clamped to 1..4, so 0 becomes 1 and 9
 * becomes 4. References are copied into an unmodifiable list, while extras stays a mutable JSON
 * object.
 */
package com.pellerio.gptimage2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

final class ImageGenerationRequest {
    final String prompt, negativePrompt, aspectRatio, imageSize, size, model;
    final int count; final JSONObject extras = new JSONObject();
    final List referenceImages;
    ImageGenerationRequest(String prompt, String negative, String aspect, String imageSize, String size, int count, String model, List references) { this.prompt = prompt == null ? "" : prompt.trim(); this.negativePrompt = negative == null ? "" : negative.trim(); this.aspectRatio = aspect == null ? "1:1" : aspect.trim(); this.imageSize = imageSize == null ? "1K" : imageSize.trim(); this.size = size == null ? "1024x1024" : size.trim(); this.count = Math.max(1, Math.min(count,4)); this.model = model == null ? "" : model.trim(); this.referenceImages = references == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList(references)); }
}
