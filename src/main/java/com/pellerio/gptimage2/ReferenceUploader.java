/*
 * Sends a file's bytes as the raw body of a POST to a fixed upload path on the base URL's scheme,
 * host and port, carrying the kind and the file name in headers. It returns the https URL from the
 * JSON reply; uploadImage is uploadFile with kind image.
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

/**
 * Uploads reference media for video generation and returns the hosted URL. The bytes are posted
 * raw to /apk/v1/uploads on the origin of the given base URL, under the current session and with
 * the headers the video client sends.
 */
final class ReferenceUploader {
    String uploadImage(ApiConfig config, String baseUrl, ImageBytes image) throws IOException, JSONException {
        return uploadFile(config, baseUrl, image, "image");
    }

    String uploadFile(ApiConfig config, String baseUrl, ImageBytes file, String kind) throws IOException, JSONException {
        URL base = new URL(baseUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(base.getProtocol(), base.getHost(), base.getPort(), "/apk/v1/uploads").openConnection();
        try {
            // timeoutSeconds counts seconds, while both timeouts take milliseconds.
            connection.setConnectTimeout(config.timeoutSeconds * 1000);
            connection.setReadTimeout(config.timeoutSeconds * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            // An empty mime type falls back to a generic binary type.
            connection.setRequestProperty("Content-Type", file.mimeType.isEmpty() ? "application/octet-stream" : file.mimeType);
            connection.setRequestProperty("User-Agent", "okhttp/4.12.0");
            connection.setRequestProperty("X-Upload-Kind", kind);
            // The file name is URL-encoded so that any characters survive in a header value.
            connection.setRequestProperty("X-File-Name", URLEncoder.encode(file.fileName, "UTF-8"));
            if (!config.clientId.isEmpty()) connection.setRequestProperty("X-Yunshu-Client-Id", config.clientId);
            SessionStore.applySession(connection);
            if (!config.apiKey.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + config.apiKey);
            // Fixed-length mode sends the known byte count as Content-Length and streams the body
            // without buffering it.
            connection.setFixedLengthStreamingMode(file.bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(file.bytes); }
            int status = connection.getResponseCode();
            // Error responses are read from the error stream, which may be null, hence the check
            // below.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (stream != null) try (InputStream input = stream) {
                byte[] chunk = new byte[8192]; int read;
                while ((read = input.read(chunk)) != -1) body.write(chunk, 0, read);
            }
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
            // A body that is not a JSON object is treated as empty, so the status checks below
            // still decide the outcome.
            JSONObject data = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            if (status >= 400) throw new IOException("参考素材上传失败（HTTP " + status + "）" + data.optString("error"));
            String url = data.optString("url").trim();
            // A reply without an https URL, including an empty one, is an error even when the
            // status is a success.
            if (!url.startsWith("https://")) throw new IOException("参考素材上传后没有返回地址");
            return url;
        } finally {
            connection.disconnect();
        }
    }
}
