/*
 * Calls the remote task service over HttpURLConnection and returns each JSON object reply. Every
 * public method builds a URL from a base derived from the config, then passes it to one request
 * helper. That helper adds the client id and either the stored session or a given token, sends any
 * JSON body, and turns HTTP errors into HttpStatusException. Two paths bypass this helper and go
 * through CreativeServiceApi: "web:" task ids, and listings without a feature.
 */
package com.pellerio.gptimage2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class TaskApiClient {
    /**
     * Keeps the HTTP status alongside the message so callers can branch on the code rather than
     * parse text.
     */
    static final class HttpStatusException extends IOException {
        final int statusCode;
        HttpStatusException(int statusCode, String message) { super(message); this.statusCode = statusCode; }
    }

    private String resolveBaseUrl(ApiConfig config) {
        String source = config.configUrl;
        int clientEndpoint = source.indexOf("/client/api-config");
        if (clientEndpoint >= 0) return source.substring(0, clientEndpoint);
        String legacy = config.textUrl;
        int textEndpoint = legacy.indexOf("/api/text-proxy");
        if (textEndpoint >= 0) return legacy.substring(0, textEndpoint);
        throw new IllegalStateException("任务服务未配置");
    }

    /**
     * A null body means GET, anything else is sent as a UTF-8 JSON POST with a fixed length. A
     * null token applies the stored session; otherwise the given token is used. Timeouts are 10 s
     * to connect and 15 s to read. The connection is always disconnected in finally.
     */
    private JSONObject request(ApiConfig config, String url, JSONObject body, String token) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(body == null ? "GET" : "POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("X-Yunshu-Client-Id", config.clientId);
            if (token == null) SessionStore.applySession(connection); else SessionStore.applySessionFor(connection, token);
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = stream) {
                if (input != null) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
                }
            }
            String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            // The message comes from the "error" field of a JSON error body when present. An
            // unparsable body keeps the generic "HTTP <status>" text.
            if (status >= 400) {
                String error = "任务服务 HTTP " + status;
                try { error = new JSONObject(text).optString("error", error); } catch (JSONException ignored) { }
                throw new HttpStatusException(status, error);
            }
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    JSONObject getTask(ApiConfig config, String taskId) throws IOException, JSONException {
        return fetchTask(config, taskId, null);
    }

    JSONObject fetchTask(ApiConfig config, String taskId, String accessToken) throws IOException, JSONException {
        // Ids with the "web:" prefix skip the id format check and go through CreativeServiceApi.
        // In that branch a null token is replaced with the session token.
        if (taskId != null && (taskId.startsWith("web:"))) return CreativeServiceApi.getJson(config, "/api/native-tasks?id=" + URLEncoder.encode(taskId, "UTF-8"), accessToken == null ? SessionStore.getToken() : accessToken);
        if (taskId == null || !taskId.matches("gen_[a-f0-9]{32}")) throw new IllegalArgumentException("任务编号无效");
        return request(config, resolveBaseUrl(config) + "/client/tasks/" + taskId, null, accessToken);
    }

    JSONObject findTaskByRequestId(ApiConfig config, String requestId) throws IOException, JSONException {
        return queryTaskByRequestId(config, requestId, null);
    }

    JSONObject queryTaskByRequestId(ApiConfig config, String requestId, String accessToken) throws IOException, JSONException {
        // Asks for at most five tasks matching the URL-encoded request id.
        String url = resolveBaseUrl(config) + "/client/tasks?limit=5&request_id=" + URLEncoder.encode(requestId, "UTF-8");
        return request(config, url, null, accessToken);
    }

    JSONObject listTasks(ApiConfig config, int page, String accessToken) throws IOException, JSONException {
        // Page numbers below 1 are raised to 1, so page 0 requests page 1.
        return request(config, resolveBaseUrl(config) + "/client/tasks?limit=20&page=" + Math.max(1, page), null, accessToken);
    }

    JSONObject listImageAssets(ApiConfig config, int page, String accessToken) throws IOException, JSONException {
        return request(config, resolveBaseUrl(config) + "/client/image-assets?page=" + Math.max(1, page), null, accessToken);
    }

    JSONObject listTaskPage(ApiConfig config, int page, String feature) throws IOException, JSONException {
        return listTaskPageByFeature(config, page, feature, SessionStore.getToken());
    }

    JSONObject listTaskPageByFeature(ApiConfig config, int page, String feature, String accessToken) throws IOException, JSONException {
        // A null or empty feature uses the CreativeServiceApi listing instead of the task service.
        if (feature == null || feature.isEmpty())
            return CreativeServiceApi.getJson(config, "/api/native-tasks?page=" + Math.max(1, page), accessToken);
        // A feature filter uses the task service with five tasks per page and the feature
        // URL-encoded.
        String url = resolveBaseUrl(config) + "/client/tasks?limit=5&page=" + Math.max(1, page) + "&feature=" + URLEncoder.encode(feature, "UTF-8");
        return request(config, url, null, accessToken);
    }

    JSONObject requestUrl(ApiConfig config, String url, JSONObject body, String accessToken) throws IOException, JSONException {
        // Only URLs on the same origin as the configured service are allowed, so the session is
        // not sent elsewhere.
        if (!TaskOutbox.isSameOrigin(config, url)) throw new IllegalArgumentException("任务服务地址不匹配");
        return request(config, url, body, accessToken);
    }

    void deleteAsset(ApiConfig config, String assetId, String accessToken) throws IOException, JSONException {
        if (!assetId.matches("gen_[a-f0-9]{32}")) throw new IllegalArgumentException("资产编号无效");
        // Sends an empty JSON object to force a POST, and the returned JSON is discarded.
        request(config, resolveBaseUrl(config) + "/client/image-assets/" + assetId + "/delete", new JSONObject(), accessToken);
    }
}
