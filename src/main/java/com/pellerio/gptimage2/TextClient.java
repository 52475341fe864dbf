/*
 * Gets a text reply for a message from the configured text endpoint. A text-proxy URL goes through
 * TaskOutbox as an async task that is polled until done. Any other URL is tried first, then a
 * built-in proxy. For each, chat completions is tried, with a fall back to the responses endpoint
 * on HTTP 404 or 405. The first non-empty text extracted from a reply is returned.
 */
package com.pellerio.gptimage2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TextClient {
    static final class TextHttpException extends Exception {
        private final int statusCode; private final String url; private final String responseBody;
        TextHttpException(int statusCode, String url, String responseBody) { super("文本服务请求失败（HTTP " + statusCode + "）"); this.statusCode = statusCode; this.url = url == null ? "" : url; this.responseBody = responseBody == null ? "" : responseBody; }
    }
    /**
     * Normalizes the URL and skips empty or repeated values, so a configured URL equal to the
     * fallback is tried once.
     */
    private void addCandidate(List output, String url) { String value = normalizeBaseUrl(url); if (!value.isEmpty() && !output.contains(value)) output.add(value); }
    private String chatCompletionsUrl(String baseUrl) { String value = normalizeBaseUrl(baseUrl); if (value.endsWith("/chat/completions")) return value; if (value.endsWith("/responses")) return value.substring(0, value.length() - "/responses".length()) + "/chat/completions"; if (value.endsWith("/v1")) return value + "/chat/completions"; if (value.endsWith("/api/text-proxy")) return value; return value + "/v1/chat/completions"; }
    /**
     * The configured URL comes first and the built-in text proxy second, which makes the proxy the
     * fallback.
     */
    private List candidateUrls(String configuredUrl) { ArrayList out = new ArrayList(); addCandidate(out, configuredUrl); addCandidate(out, "https://textproxy.example/apk/api/text-proxy"); return out; }
    /**
     * Checks reply shapes in a fixed order and returns the first non-empty trimmed value: "reply",
     * then choices[0].message.content, then choices[0].text, "output_text", data.content,
     * data.reply, and finally "content". It returns empty when none match.
     */
    String extractText(JSONObject object) { String reply = object.optString("reply", "").trim(); if (!reply.isEmpty()) return reply; JSONArray choices = object.optJSONArray("choices"); if (choices != null && choices.length() > 0) { JSONObject choice = choices.optJSONObject(0); if (choice != null) { JSONObject message = choice.optJSONObject("message"); if (message != null) { String content = message.optString("content", "").trim(); if (!content.isEmpty()) return content; } String text = choice.optString("text", "").trim(); if (!text.isEmpty()) return text; } } String outputText = object.optString("output_text", "").trim(); if (!outputText.isEmpty()) return outputText; JSONObject data = object.optJSONObject("data"); if (data != null) { String dataContent = data.optString("content", "").trim(); if (!dataContent.isEmpty()) return dataContent; String dataReply = data.optString("reply", "").trim(); if (!dataReply.isEmpty()) return dataReply; } return object.optString("content", "").trim(); }

    private JSONObject postJson(ApiConfig config, String targetUrl, JSONObject body) throws TextHttpException, IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(targetUrl).openConnection();
        connection.setRequestMethod("POST");
        // Connect timeout is half the configured seconds, kept within 45–60 s, e.g. 100 gives 50 s
        // and 200 gives 60 s. Read timeout is at least 180 s.
        connection.setConnectTimeout(Math.min(60, Math.max(45, config.timeoutSeconds / 2)) * 1000);
        connection.setReadTimeout(Math.max(180, config.timeoutSeconds) * 1000);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        if (!config.clientId.isEmpty()) connection.setRequestProperty("X-Yunshu-Client-Id", config.clientId);
        SessionStore.applySession(connection);
        if (!config.apiKey.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + config.apiKey);
        connection.setRequestProperty("User-Agent", "okhttp/4.12.0");
        connection.setDoOutput(true);
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(data); }
        int status = connection.getResponseCode();
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String text = new String(readAll(stream), StandardCharsets.UTF_8);
        // The status, URL and raw body are kept. The message carries "HTTP <status>", which
        // isEndpointMissing looks for.
        if (status >= 400) throw new TextHttpException(status, targetUrl, text);
        return new JSONObject(text);
    }

    // Tries the chat completions endpoint first and falls back to the responses endpoint on 404/405.
    private JSONObject sendTextRequest(ApiConfig config, String targetUrl, String model, String message) throws TextHttpException, IOException, JSONException {
        String base = normalizeBaseUrl(targetUrl);
        // Proxy endpoints take a bare {"message": …} body instead of a model and message list.
        if (base.endsWith("/api/text-proxy")) return postJson(config, base, new JSONObject().put("message", message == null ? "" : message));
        try {
            JSONObject body = new JSONObject().put("model", model).put("stream", false);
            JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", message == null ? "" : message));
            body.put("messages", messages);
            return postJson(config, chatCompletionsUrl(targetUrl), body);
        } catch (Exception first) {
            // Only a missing endpoint falls through to the responses API. Any other failure goes
            // straight to the caller.
            if (!isEndpointMissing(first)) throw first;
        }
        JSONObject body = new JSONObject().put("model", model).put("input", message == null ? "" : message).put("stream", false);
        return postJson(config, responsesUrl(targetUrl), body);
    }

    private static byte[] readAll(InputStream input) throws IOException {
        if (input == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private String responsesUrl(String baseUrl) { String value = normalizeBaseUrl(baseUrl); if (value.endsWith("/responses")) return value; if (value.endsWith("/chat/completions")) return value.substring(0, value.length() - "/chat/completions".length()) + "/responses"; if (value.endsWith("/v1")) return value + "/responses"; if (value.endsWith("/api/text-proxy")) return value; return value + "/v1/responses"; }
    /**
     * Matches on the message text, so it works for any exception whose message includes "HTTP 404"
     * or "HTTP 405".
     */
    private boolean isEndpointMissing(Exception error) { String message = error == null ? "" : String.valueOf(error.getMessage()); return message.contains("HTTP 404") || message.contains("HTTP 405"); }
    private String normalizeBaseUrl(String url) { String value = url == null ? "" : url.trim(); while (value.endsWith("/") && !value.endsWith("://")) value = value.substring(0, value.length() - 1); return value; }

    String generateText(ApiConfig config, String message, String model, String requestId, JSONObject metadata) throws IOException, JSONException {
        // A proxy URL submits an async task and blocks until it finishes. Task failure becomes
        // IllegalStateException, and an interrupt restores the flag before throwing
        // InterruptedIOException.
        if (normalizeBaseUrl(config.textUrl).endsWith("/api/text-proxy")) {
            JSONObject payload = new JSONObject().put("message", message).put("async_submit", true);
            JSONObject task = TaskOutbox.createTask(requestId, "text", model, config.textUrl, payload, metadata);
            JSONObject done;
            try { done = TaskOutbox.pollUntilDone(config, task, null); }
            catch (TaskOutbox.TaskFailedException e) { throw new IllegalStateException(e.getMessage()); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new java.io.InterruptedIOException("文本任务已中断"); }
            JSONObject result = done.optJSONObject("result");
            String content = result == null ? "" : extractText(result);
            if (content.isEmpty()) throw new IllegalStateException("文本结果正在同步，请到任务中心查看");
            return content;
        }
        String selectedModel = config.model.isEmpty() ? "Agent" : config.model;
        List errors = new ArrayList();
        // Any failure, including an empty reply, moves on to the next candidate. Only after all
        // have failed is a single generic error thrown.
        for (String url : (List<String>) candidateUrls(config.textUrl)) {
            try { String value = extractText(sendTextRequest(config, url, selectedModel, message)); if (!value.isEmpty()) return value; throw new IllegalStateException("Text API returned empty content"); }
            catch (Exception error) { errors.add("请求失败"); }
        }
        throw new IllegalStateException("文本服务暂时不可用");
    }
}
