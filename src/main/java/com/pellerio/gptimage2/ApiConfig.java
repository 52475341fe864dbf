/*
 * Normalizes the raw settings for one generation request into fixed, non-null values. Keys may
 * arrive bare, as "Bearer" headers or as JSON objects, and URLs as plain text or JSON. Bad or
 * empty URLs fall back to built-in endpoints, and non-positive timing values fall back to
 * defaults. ModelSpec does the same for each model's billing, resolutions, durations, aspect
 * ratios and reference limits. forType derives a per-type copy by rerunning the constructor with a
 * different key and endpoint, so every fallback applies again, and buildQueryUrl fills a task id
 * into the video query template.
 */
package com.pellerio.gptimage2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Immutable settings for one request: every string field is non-null and trimmed, and every URL
 * field except configUrl falls back to a built-in http(s) default.
 */
final class ApiConfig {
    /**
     * Describes one selectable model; each constructor normalizes its input, so the lists are
     * never null, counts and points are never negative, and billingMode is one of three known
     * values.
     */
    static final class ModelSpec {
        final String name;
        final String displayName;
        final int points;
        /**
         * Maps a resolution label to its points, kept in the fixed label order set by the
         * constructor.
         */
        final LinkedHashMap resolutionPoints;
        final ArrayList resolutions;
        final ArrayList durations;
        final ArrayList aspectRatios;
        final int maxReferenceImages;
        final int maxReferenceVideos;
        final int maxReferenceAudios;
        final String billingMode;
        /**
         * Every spec gets a fresh empty JSONObject here; no constructor argument fills it.
         */
        final JSONObject json;

        ModelSpec(String name, String displayName, int points) {
            this(name, displayName, points, null);
        }

        /**
         * The shorter constructors pass null lists, zero reference limits and "per_generation"
         * billing down the chain, which yields empty lists and zero limits.
         */
        ModelSpec(String name, String displayName, int points, LinkedHashMap resolutionPoints) {
            this(name, displayName, points, resolutionPoints, null, null, null, 0, 0, 0);
        }

        ModelSpec(String name, String displayName, int points, LinkedHashMap resolutionPoints, List resolutions, List durations, List aspectRatios, int maxReferenceImages, int maxReferenceVideos, int maxReferenceAudios) {
            this(name, displayName, points, resolutionPoints, resolutions, durations, aspectRatios, maxReferenceImages, maxReferenceVideos, maxReferenceAudios, "per_generation");
        }

        ModelSpec(String name, String displayName, int points, LinkedHashMap resolutionPoints, List resolutions, List durations, List aspectRatios, int maxReferenceImages, int maxReferenceVideos, int maxReferenceAudios, String billingMode) {
            this.json = new JSONObject();
            this.name = cleanValue(name);
            // A blank display name falls back to the cleaned name, so " " with name "m1" displays
            // as "m1".
            displayName = !cleanValue(displayName).isEmpty() ? cleanValue(displayName) : this.name;
            this.displayName = displayName;
            this.points = Math.max(0, points);
            this.resolutionPoints = new LinkedHashMap();
            if (resolutionPoints != null) {
                // Only these keys are copied, in this fixed order, whatever the input map's order.
                // Unknown keys, nulls and negative points are dropped.
                String[] resolutionsKey = new String[]{"1K", "480P", "720P", "768P", "1080P", "2K", "4K", "8K"};
                int index = 0;
                int resolutionsKeyLength = resolutionsKey.length;
                while (index < resolutionsKeyLength) {
                    String key = resolutionsKey[index];
                    // Each value is cast to Integer, so a map holding another number type such as
                    // Long throws ClassCastException here instead of being skipped.
                    Integer value = (Integer)resolutionPoints.get(key);
                    if (value != null && value >= 0) {
                        this.resolutionPoints.put(key, value);
                    }
                    index = index + 1;
                }
            }
            this.resolutions = ApiConfig.ModelSpec.normalizeResolutions(resolutions, new String[]{"AUTO", "1K", "2K", "4K", "8K", "480P", "720P", "768P", "1080P"});
            // Durations are not restricted to a list; any value is kept upper-cased and
            // de-duplicated.
            this.durations = ApiConfig.ModelSpec.normalizeResolutions(durations, null);
            this.aspectRatios = ApiConfig.ModelSpec.normalizeAspectRatios(aspectRatios);
            this.maxReferenceImages = Math.max(0, maxReferenceImages);
            this.maxReferenceVideos = Math.max(0, maxReferenceVideos);
            this.maxReferenceAudios = Math.max(0, maxReferenceAudios);
            // Matching is case-insensitive after trimming: " Per_Second " becomes "per_second",
            // while null, blank or any other mode becomes "per_generation".
            String mode = cleanValue(billingMode).toLowerCase(Locale.US);
            if ("per_resolution".equals(mode) || "per_second".equals(mode)) {
                this.billingMode = mode;
                return;
            }
            this.billingMode = "per_generation";
        }

        /**
         * Lower-cases each entry and keeps "adaptive" or a ratio of one- or two-digit numbers, so
         * "16:9" and "21:9" pass but "100:1" and "" do not. The first occurrence order is kept and
         * duplicates are dropped. A non-String element throws ClassCastException.
         */
        private static ArrayList normalizeAspectRatios(List values) {
            ArrayList out = new ArrayList();
            if (values == null) {
                return out;
            }
            Iterator it = values.iterator();
            while (it.hasNext()) {
                String ratio = cleanValue((String) it.next()).toLowerCase(Locale.US);
                if (("adaptive".equals(ratio) || ratio.matches("\\d{1,2}:\\d{1,2}")) && !out.contains(ratio)) {
                    out.add(ratio);
                }
            }
            return out;
        }

        // Upper-cases the values and keeps only those in supportedValues (all of them when it is null).
        private static ArrayList normalizeResolutions(List values, String[] supportedValues) {
            ArrayList out = new ArrayList();
            if (values == null) {
                return out;
            }
            Iterator it = values.iterator();
            while (it.hasNext()) {
                // A null entry becomes "", which fails any supported list but is kept when
                // supportedValues is null, as for durations.
                String value = cleanValue((String) it.next()).toUpperCase(Locale.US);
                boolean supported = supportedValues == null;
                if (supportedValues != null) {
                    int length = supportedValues.length;
                    int i = 0;
                    while (i < length) {
                        if (supportedValues[i].equals(value)) {
                            supported = true;
                        }
                        i++;
                    }
                }
                if (supported && !out.contains(value)) {
                    out.add(value);
                }
            }
            return out;
        }
    }

    final String imageUrl;
    final String videoQueryUrl;
    final String apiKey;
    final String imageApiKey;
    final String videoApiKey;
    final String textApiKey;
    final String model;
    final String textUrl;
    final String agentName;
    final String defaultPreset;
    final String quality;
    final int timeoutSeconds;
    final int pollSeconds;
    final int maxPollCount;
    final String configUrl;
    final String clientId;
    final ArrayList<ModelSpec> models;

    static String cleanValue(String value) {
        return trim(value);
    }

    ApiConfig(String imageUrl, String videoQueryUrl, String apiKey, String imageApiKey, String videoApiKey, String textApiKey, String model, String textUrl, String agentName, String defaultPreset, String quality, int timeoutSeconds, int pollSeconds, int maxPollCount, String configUrl, String clientId) {
        this(imageUrl, videoQueryUrl, apiKey, imageApiKey, videoApiKey, textApiKey, model, textUrl, agentName, defaultPreset, quality, timeoutSeconds, pollSeconds, maxPollCount, configUrl, clientId, new ArrayList());
    }

    ApiConfig(String imageUrl, String videoQueryUrl, String apiKey, String imageApiKey, String videoApiKey, String textApiKey, String model, String textUrl, String agentName, String defaultPreset, String quality, int timeoutSeconds, int pollSeconds, int maxPollCount, String configUrl, String clientId, List models) {
        this.models = new ArrayList();
        // An empty explicit key falls back to the first non-empty of the image, video and text
        // keys. forType relies on this when the key it picks is blank.
        String key = normalizeKey(apiKey);
        // Each per-type key goes through the same unwrapping as apiKey, so a JSON or "Bearer" form
        // is stored bare.
        this.imageApiKey = normalizeKey(trim(imageApiKey));
        this.videoApiKey = normalizeKey(trim(videoApiKey));
        this.textApiKey = normalizeKey(trim(textApiKey));
        // With apiKey blank, image "", video "v1" and text "t1", apiKey becomes "v1".
        this.apiKey = key.isEmpty() ? firstNonEmpty(this.imageApiKey, this.videoApiKey, this.textApiKey) : key;
        this.model = trim(model).isEmpty() ? "gpt-image-2" : trim(model);
        this.textUrl = resolveTextUrl(textUrl);
        this.agentName = resolveAgentName(agentName);
        // Fixed for every instance; no constructor argument sets it.
        this.defaultPreset = "image_default";
        this.imageUrl = resolveImageUrl(imageUrl);
        this.videoQueryUrl = resolveVideoQueryUrl(videoQueryUrl);
        this.quality = trim(quality).isEmpty() ? "high" : trim(quality);
        // Zero or negative values select the defaults of 180 s timeout, 5 s poll wait and 60
        // polls.
        this.timeoutSeconds = timeoutSeconds <= 0 ? 180 : timeoutSeconds;
        this.pollSeconds = pollSeconds <= 0 ? 5 : pollSeconds;
        this.maxPollCount = maxPollCount <= 0 ? 60 : maxPollCount;
        this.configUrl = resolveConfigUrl(configUrl);
        this.clientId = trim(clientId);
        // The list is copied, but the ModelSpec objects are shared. Null specs and specs with an
        // empty name are dropped, and a non-ModelSpec element throws ClassCastException.
        if (models != null) {
            Iterator it = models.iterator();
            while (it.hasNext()) {
                ModelSpec spec = (ModelSpec) it.next();
                if (spec != null && !spec.name.isEmpty()) {
                    this.models.add(spec);
                }
            }
        }
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        int length = values.length;
        int i = 0;
        while (i < length) {
            String value = trim(values[i]);
            if (!value.isEmpty()) {
                return value;
            }
            i++;
        }
        return "";
    }

    /**
     * A brace-wrapped value is parsed as JSON and its "key" field is used. If parsing fails or the
     * field is missing, the whole brace text is kept. A case-insensitive "Bearer " prefix, seven
     * characters, is cut off, so "bearer abc" gives "abc".
     */
    private static String normalizeKey(String value) {
        value = trim(value);
        if (value.startsWith("{") && value.endsWith("}")) {
            try {
                JSONObject json = new JSONObject(value);
                value = trim(json.optString("key", value));
            } catch (Exception ignored) {
            }
            return value;
        } else if (value.toLowerCase(Locale.US).startsWith("bearer ")) {
            return trim(value.substring(7));
        } else {
            return value;
        }
    }

    /**
     * For a brace-wrapped value, jsonKey is read first, then "url", then "". Unlike normalizeKey,
     * unparseable JSON yields "" rather than the raw text, which the resolve methods then replace.
     */
    private static String extractUrl(String raw, String jsonKey) {
        String value = trim(raw);
        if (value.startsWith("{") && value.endsWith("}")) {
            try {
                JSONObject json = new JSONObject(value);
                value = trim(json.optString(jsonKey, json.optString("url", "")));
            } catch (Exception ignored) {
                value = "";
            }
        }
        return value;
    }

    private static String resolveImageUrl(String raw) {
        String value = stripTrailingSlash(extractUrl(raw, "url"));
        if (value.isEmpty()) {
            return "https://api.example/apk/v1/images/generations";
        }
        if (!value.startsWith("http://")) {
            if (!value.startsWith("https://")) {
                return "https://api.example/apk/v1/images/generations";
            }
        }
        return value;
    }

    private static String resolveConfigUrl(String raw) {
        String value = stripTrailingSlash(extractUrl(raw, "url"));
        // Unlike the other URLs, an invalid or empty config URL becomes "" instead of a default.
        return (value.startsWith("http://") || value.startsWith("https://")) ? value : "";
    }

    private static String resolveVideoQueryUrl(String raw) {
        // A JSON value is read from "taskEndpointTemplate" before "url", since this URL is a
        // template with an id placeholder.
        String value = stripTrailingSlash(extractUrl(raw, "taskEndpointTemplate"));
        if (value.isEmpty()) {
            return "https://api.example/apk/v1/video/query?id={task_id}";
        }
        if (!value.startsWith("http://")) {
            if (!value.startsWith("https://")) {
                return "https://api.example/apk/v1/video/query?id={task_id}";
            }
        }
        return value;
    }

    /**
     * Falls back to the built-in text proxy endpoint under the same http(s) rule as the image URL.
     */
    private static String resolveTextUrl(String raw) {
        String value = stripTrailingSlash(extractUrl(raw, "url"));
        if (value.isEmpty()) {
            return "https://api.example/apk/api/text-proxy";
        }
        if (!value.startsWith("http://")) {
            if (!value.startsWith("https://")) {
                return "https://api.example/apk/api/text-proxy";
            }
        }
        return value;
    }

    private static String resolveAgentName(String raw) {
        return "Agent";
    }

    /**
     * Strips every trailing slash, so "v1//" ends as "v1", but stops at a bare "://" so a scheme
     * is never cut.
     */
    private static String stripTrailingSlash(String value) {
        value = trim(value);
        while (value.endsWith("/") && !value.endsWith("://")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    // Builds a copy whose endpoint and key fit the given generation type ("text", "video" or image).
    ApiConfig forType(String type) {
        // Each type picks its own key: text, video, and the image key for everything else. Each
        // falls back through the constructor if blank.
        type = trim(type).toLowerCase(Locale.US);
        if ("text".equals(type)) {
            // The text copy uses textUrl as its main URL and agentName as its model. It passes an
            // empty query URL, which the constructor replaces with the default video query
            // endpoint. A blank text key falls back to the first non-empty image, video or text
            // key.
            return new ApiConfig(this.textUrl, "", this.textApiKey, this.imageApiKey, this.videoApiKey, this.textApiKey, this.agentName, this.textUrl, this.agentName, this.defaultPreset, this.quality, this.timeoutSeconds, this.pollSeconds, this.maxPollCount, this.configUrl, this.clientId, this.models);
        } else if ("video".equals(type)) {
            // imageUrl is reused as the create endpoint only when it already contains "/video/".
            // Otherwise the built-in video create endpoint is used.
            String videoCreateUrl = this.imageUrl.startsWith("http") && this.imageUrl.contains("/video/") ? this.imageUrl : "https://api.example/apk/v1/video/create";
            String videoQuery = this.videoQueryUrl.isEmpty() ? "https://api.example/apk/v1/video/query?id={task_id}" : this.videoQueryUrl;
            return new ApiConfig(videoCreateUrl, videoQuery, this.videoApiKey, this.imageApiKey, this.videoApiKey, this.textApiKey, this.model, this.textUrl, this.agentName, this.defaultPreset, this.quality, this.timeoutSeconds, this.pollSeconds, this.maxPollCount, this.configUrl, this.clientId, this.models);
        } else {
            return new ApiConfig(this.imageUrl, this.videoQueryUrl, this.imageApiKey, this.imageApiKey, this.videoApiKey, this.textApiKey, this.model, this.textUrl, this.agentName, this.defaultPreset, this.quality, this.timeoutSeconds, this.pollSeconds, this.maxPollCount, this.configUrl, this.clientId, this.models);
        }
    }

    boolean hasValidImageUrl() {
        return this.imageUrl.startsWith("http://") || this.imageUrl.startsWith("https://");
    }

    /**
     * Both "{task_id}" and "{id}" are replaced, so a template ending "?id={task_id}" with task
     * "42" ends "?id=42". taskId must be non-null, since String.replace throws on null.
     */
    String buildQueryUrl(String taskId) {
        if (!this.videoQueryUrl.isEmpty()) {
            return this.videoQueryUrl.replace("{task_id}", taskId).replace("{id}", taskId);
        }
        return "";
    }
}
