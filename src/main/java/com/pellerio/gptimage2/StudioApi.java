/*
 * Makes HTTP calls to the studio service, whose base URL is derived from the configured api-config
 * URL. Each request goes through openStudioConnection, which rejects paths outside a fixed set of
 * endpoints, turns off redirects, sets timeouts and a client id header, and applies the session
 * token. requestJson sends an optional JSON body and returns the parsed reply, while
 * downloadToFile streams a response body into a file; both put a size cap on what they read and
 * disconnect when done.
 */
package com.pellerio.gptimage2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

abstract class StudioApi {
    /**
     * Keeps everything in configUrl before "/client/api-config" and appends "/client/studio", so a
     * base followed by "/client/api-config" becomes that base followed by "/client/studio";
     * anything after the marker, such as a query, is dropped.
     */
    static String getStudioBaseUrl(ApiConfig config) {
        int index = config.configUrl.indexOf("/client/api-config");
        if (index < 0) {
            throw new IllegalStateException("创作服务尚未配置");
        }
        return config.configUrl.substring(0, index) + "/client/studio";
    }

    static HttpURLConnection openStudioConnection(ApiConfig config, String path, String sessionToken) throws IOException {
        // Only the known studio endpoints may be requested.
        if (!path.matches("/(native-web-session|catalog|audio-models|music-agent|audio-generations(?:/audio_[a-f0-9]{32})?|audio-generation/result)(\\?[^\\r\\n#]*)?")) {
            throw new IllegalArgumentException("任务地址无效");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(getStudioBaseUrl(config) + path).openConnection();
        // With redirects off, a 3xx reply comes back as its own status rather than being followed,
        // so callers see a non-200 code.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        // The read timeout is 195 s, much longer than the 15 s connect timeout.
        connection.setReadTimeout(195000);
        connection.setRequestProperty("X-Yunshu-Client-Id", config.clientId);
        connection.setRequestProperty("Cache-Control", "no-cache");
        SessionStore.applySessionFor(connection, sessionToken);
        return connection;
    }

    static void downloadToFile(ApiConfig config, String path, String sessionToken, File output) throws IOException {
        HttpURLConnection connection = openStudioConnection(config, path, sessionToken);
        try {
            // Any status other than 200, including other 2xx codes, is treated as a failure before
            // the file is opened.
            if (connection.getResponseCode() != 200) throw new IOException("音乐文件读取失败，请刷新后重试");
            try (InputStream raw = connection.getInputStream(); FileOutputStream stream = new FileOutputStream(output)) {
                byte[] buffer = new byte[16384];
                int total = 0;
                int read;
                while ((read = raw.read(buffer)) != -1) {
                    total += read;
                    // The cap is 51 MiB (53,477,376 bytes); the chunk that would pass it is not
                    // written, and the download stops with an IOException.
                    if (total > 51 * 1024 * 1024) throw new IOException("音乐文件过大");
                    stream.write(buffer, 0, read);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject requestJson(ApiConfig config, String path, JSONObject body, String sessionToken) throws IOException {
        HttpURLConnection connection = openStudioConnection(config, path, sessionToken);
        try {
            // The method must be set before getResponseCode connects; a null body means GET and
            // anything else means POST.
            connection.setRequestMethod(body == null ? "GET" : "POST");
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode sends the byte count of the UTF-8 payload, not the character
                // count, so multi-byte text still matches Content-Length.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int status = connection.getResponseCode();
            byte[] result = readLimited(
                status >= 400 ? connection.getErrorStream() : connection.getInputStream(),
                2 * 1024 * 1024
            );
            JSONObject json;
            try {
                json = new JSONObject(new String(result, StandardCharsets.UTF_8));
            } catch (Exception parseError) {
                // A reply that is not a JSON object turns into HttpStatusException with the real
                // status, even when that status is 200.
                throw new TaskApiClient.HttpStatusException(status, "创作服务返回异常，请稍后刷新");
            }
            if (status >= 400) {
                // Uses the server's "error" field as the message when present, otherwise a generic
                // busy message.
                throw new TaskApiClient.HttpStatusException(status, json.optString("error", "创作服务暂时繁忙"));
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns an empty array for a null stream, closes the stream in every case, and throws once
     * the total would exceed the limit, checked before each write.
     */
    private static byte[] readLimited(InputStream raw, int limit) throws IOException {
        try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input != null) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > limit) throw new IOException("创作数据过大");
                    output.write(buffer, 0, read);
                }
            }
            return output.toByteArray();
        }
    }
}
