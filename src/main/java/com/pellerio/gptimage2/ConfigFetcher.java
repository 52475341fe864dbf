/*
 * Fetches a remote JSON config for one generation kind and merges it into an ApiConfig.
 * fetchConfig adds the kind to configUrl and sends a GET that carries the client id and a session
 * token captured from SessionStore. It turns each availableModels entry of that kind into a
 * ModelSpec. For image and video it also copies display fields from the StudioApi /catalog,
 * requested with the same session snapshot. Top-level fields missing from the response fall back
 * to the current config, and failures escape unchecked through sneakyThrow; fetchImageConfig is
 * the image shortcut.
 */
package com.pellerio.gptimage2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConfigFetcher {
    /**
     * Reads the stream in 8 KB chunks until read returns -1. A null stream, which getErrorStream
     * can return, gives an empty array, so the error message below can still be built.
     */
    private static byte[] readAll(InputStream stream) throws IOException {
        if (stream == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) { int count = stream.read(buffer); if (count == -1) break; out.write(buffer, 0, count); }
        return out.toByteArray();
    }
    /**
     * Turns line breaks into spaces, trims, and keeps at most 180 characters so a long error body
     * stays a short one-line message. Null becomes empty.
     */
    private static String truncateMessage(String value) { String single = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim(); return single.length() > 180 ? single.substring(0, 180) : single; }

    ApiConfig fetchImageConfig(ApiConfig current) { return fetchConfig(current, "image");
    }

    /**
     * Uses the modelControls array when present and the item-level array otherwise; both null
     * gives an empty list. Entries that are blank after trimming are dropped.
     */
    private java.util.ArrayList<String> stringList(JSONArray controls, JSONArray fallback) {
        java.util.ArrayList<String> values = new java.util.ArrayList<String>();
        JSONArray source = controls != null ? controls : fallback;
        if (source == null) return values;
        for (int index = 0; index < source.length(); index++) {
            String value = source.optString(index, "").trim();
            if (!value.isEmpty()) values.add(value);
        }
        return values;
    }

    private String withKind(String endpoint, String kind) {
        if (kind == null || kind.trim().isEmpty()) return endpoint;
        return endpoint + (endpoint.contains("?") ? "&" : "?") + "kind=" + kind.trim();
    }

    /**
     * With no configUrl there is no network call. Otherwise every failure, including HTTP >= 400
     * and bad JSON, is rethrown unchecked.
     */
    ApiConfig fetchConfig(ApiConfig current, String kind) {
        // Without a config URL the result is built locally by forType, and nothing is read from
        // the network.
        if (current.configUrl.isEmpty()) return current.forType(kind);
        try {
            // The token is read once and passed both to this request and to the catalog request,
            // so the two calls use the same session value.
            String sessionSnapshot = SessionStore.getToken();
            HttpURLConnection connection = (HttpURLConnection) new URL(withKind(current.configUrl, kind)).openConnection();
            connection.setRequestMethod("GET");
            // Timeouts never go below 10 seconds: timeoutSeconds 5 gives 10000 ms, and 180 gives
            // 180000 ms.
            connection.setConnectTimeout(Math.max(10, current.timeoutSeconds) * 1000);
            connection.setReadTimeout(Math.max(10, current.timeoutSeconds) * 1000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "okhttp/4.12.0");
        connection.setRequestProperty("X-Yunshu-Client-Id", current.clientId);
            SessionStore.applySessionFor(connection, sessionSnapshot);
            int status = connection.getResponseCode();
            // Error responses are read from the error stream so their body can go into the
            // exception message.
            byte[] bytes = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            String body = new String(bytes, StandardCharsets.UTF_8);
            if (status >= 400) throw new IllegalStateException("后台配置读取失败 HTTP " + status + ": " + truncateMessage(body));
            JSONObject json = new JSONObject(body);
            connection.disconnect();
            // Any kind other than video or text, null included, is treated as image. This kind
            // decides which model entries are kept and whether the catalog is requested.
            String safeKind = kind == null ? "image" : kind.trim().toLowerCase();
            if (!"video".equals(safeKind) && !"text".equals(safeKind)) safeKind = "image";
            // The catalog only adds display metadata (category, labels, image options); text models skip it.
            JSONArray catalog = "text".equals(safeKind) ? null : StudioApi.requestJson(current, "/catalog", null, sessionSnapshot).optJSONArray("models");
            java.util.ArrayList<ApiConfig.ModelSpec> specs = new java.util.ArrayList<ApiConfig.ModelSpec>();
            JSONArray available = json.optJSONArray("availableModels");
            if (available != null) for (int index = 0; index < available.length(); index++) {
                JSONObject item = available.optJSONObject(index);
                // An entry with no type counts as the requested kind; an entry of another type, or
                // one that is not an object, is skipped.
                if (item == null || !safeKind.equals(item.optString("type", safeKind))) continue;
                String id = item.optString("id").trim();
                if (!id.isEmpty()) {
                    LinkedHashMap<String, Integer> points = new LinkedHashMap<String, Integer>();
                    JSONObject resolutionPoints = item.optJSONObject("resolutionPoints");
                    // Only keys that match digits plus P or K after upper-casing are kept, so
                    // "720p" becomes "720P" and "4k" becomes "4K". Negative point values are
                    // clamped to 0, and the map keeps the order of the JSON keys.
                    if (resolutionPoints != null) for (java.util.Iterator<String> keys = resolutionPoints.keys(); keys.hasNext(); ) {
                        String rawKey = keys.next();
                        String key = rawKey.toUpperCase(Locale.US);
                        if (key.matches("\\d{1,5}(P|K)")) points.put(key, Math.max(0, resolutionPoints.optInt(rawKey, 0)));
                    }
                    JSONObject controls = item.optJSONObject("modelControls");
                    JSONArray controlResolutions = controls == null ? null : controls.optJSONArray("resolutions");
                    JSONArray durations = controls == null ? null : controls.optJSONArray("durationSeconds");
                    JSONArray aspectRatios = controls == null ? null : controls.optJSONArray("aspectRatios");
                    // A billingMode inside modelControls wins over the item-level one, and
                    // per_generation is used when neither is set.
                    String billingMode = controls == null ? item.optString("billingMode", "per_generation") : controls.optString("billingMode", item.optString("billingMode", "per_generation"));
                    ApiConfig.ModelSpec spec = new ApiConfig.ModelSpec(id, item.optString("name", id), item.optInt("points", 0), points, stringList(controlResolutions, item.optJSONArray("supportedResolutions")), stringList(durations, item.optJSONArray("durationSeconds")), stringList(aspectRatios, item.optJSONArray("aspectRatios")), controls == null ? 0 : controls.optInt("maxReferenceImages", 0), controls == null ? 0 : controls.optInt("maxReferenceVideos", 0), controls == null ? 0 : controls.optInt("maxReferenceAudios", 0), billingMode);
                    // Controls are always stored, as an empty object when absent, because the
                    // picker reads them to check for durationPoints.
                    spec.json.put("controls", controls == null ? new JSONObject() : controls);
                    spec.json.put("defaultResolution", item.optString("defaultResolution"));
                    // The whole catalog is scanned for the same id, and only those of the five
                    // display fields that are present get copied. If several entries match, later
                    // ones overwrite earlier values.
                    if (catalog != null) for (int entry = 0; entry < catalog.length(); entry++) {
                        JSONObject model = catalog.optJSONObject(entry);
                        if (model != null && id.equals(model.optString("id"))) {
                            for (String field : new String[] {"category", "categoryLabel", "imageParameters", "backgroundOptions", "outputBackground"}) {
                                if (model.has(field)) spec.json.put(field, model.get(field));
                            }
                        }
                    }
                    specs.add(spec);
                }
            }
            // Fields absent from the response keep the current values. configUrl and clientId
            // always carry over unchanged.
            return new ApiConfig(json.optString("imageEndpoint", current.imageUrl), json.optString("taskEndpointTemplate", current.videoQueryUrl), json.optString("apiKey", current.apiKey), json.optString("imageApiKey", current.imageApiKey), json.optString("videoApiKey", current.videoApiKey), json.optString("textApiKey", current.textApiKey), json.optString("model", current.model), json.optString("textEndpoint", current.textUrl),
                    json.optString("textModel", current.agentName), json.optString("requestShape", current.defaultPreset), json.optString("quality", current.quality), json.optInt("timeoutSeconds", current.timeoutSeconds), json.optInt("pollSeconds", current.pollSeconds), json.optInt("maxPollCount", current.maxPollCount), current.configUrl, current.clientId, specs);
        } catch (Throwable throwable) { throw sneakyThrow(throwable); }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic types are erased at runtime, so this cast does not check anything and the
        // original throwable propagates unchanged. The RuntimeException return type only lets
        // callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
