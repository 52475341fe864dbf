/*
 * Calls the creative service on one fixed HTTPS origin with a short-lived bearer token, which
 * ensureSession gets from StudioApi and caches per owner. requestJson (behind getJson and
 * postJson), downloadAsset and uploadVideo each first ensure a session and send their request
 * without following redirects. Each passes the status through readStatusCode, which drops the
 * matching cached token on 401, and caps how many reply bytes it reads. Each also checks
 * SessionStore.isCurrentToken(owner) after the reply, so data fetched for a login that has since
 * changed is not returned. requestJson and downloadAsset match their path against fixed patterns
 * before opening any connection.
 */
package com.pellerio.gptimage2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the creative service. One cached session (owner, token, phone, expiresAt) is shared
 * by all callers, and its fields are only read and written inside synchronized methods.
 */
abstract class CreativeServiceApi {
    /**
     * Cache fields: the owner the token was issued for, the token, the phone the service reported
     * and an expiry compared with System.currentTimeMillis; empty strings and 0 mean no session.
     */
    private static String cachedOwner = "";
    private static String token = "";
    private static String phone = "";
    private static long expiresAt;

    /**
     * Accepts only https to the fixed host, on the default port, without user info or fragment,
     * with an image-cache or task-result path, and with kind image or video. Example:
     * /api/task-result/abc/3 passes, /api/task-result/abc/x does not.
     */
    static byte[] downloadAsset(ApiConfig config, String absoluteUrl, String kind, String owner) throws IOException, JSONException {
        URL source = new URL(absoluteUrl);
        if (!source.getProtocol().equals("https") || !source.getHost().equals("studio.example")
                || (source.getPort() != -1 && source.getPort() != 443) || source.getUserInfo() != null
                || source.getRef() != null || !source.getPath().matches("/api/(?:image-cache/[^/]+|task-result/[^/]+/[0-9]+)")
                || !kind.matches("image|video")) {
            throw new IllegalArgumentException("资产地址无效");
        }
        JSONObject session = ensureSession(config, owner);
        HttpURLConnection connection = (HttpURLConnection) source.openConnection();
        try {
            // With redirects off, a 3xx comes back as its own status and fails the 200 check, so
            // the Authorization header is not resent elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Authorization", "Bearer " + session.getString("token"));
            // A 401 clears the matching cached token, but here it is not retried.
            int code = readStatusCode(connection, session, owner);
            if (code != 200) throw new TaskApiClient.HttpStatusException(code, "资产暂未读取，请在资产库中刷新核对");
            // Caps are 20 MiB for images and 80 MiB for video; readLimited stops as soon as the
            // running total would pass the cap.
            byte[] value = readLimited(connection, connection.getInputStream(), kind.equals("image") ? 20 * 1024 * 1024 : 80 * 1024 * 1024);
            // Checked after the download, so bytes fetched across a login switch are discarded.
            if (!SessionStore.isCurrentToken(owner)) throw new IOException("账户已变化");
            if (value.length == 0) throw new IOException("资产内容为空");
            return value;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Resets all four fields, so the next ensureSession call fetches a new token.
     */
    static synchronized void clearSession() {
        cachedOwner = "";
        token = "";
        phone = "";
        expiresAt = 0;
    }

    /**
     * The stream is closed even on overflow, and a null stream gives an empty array. Example: with
     * limit 65536, a 65537-byte reply fails on the chunk that crosses the limit.
     */
    private static byte[] readLimited(HttpURLConnection connection, InputStream raw, int limit) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream input = raw) {
            if (input != null) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (buffer.size() + read > limit) throw new IOException("服务响应过大");
                    buffer.write(chunk, 0, read);
                }
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Clears only while the cache still holds this owner and token. That way a 401 on an old
     * token cannot wipe a session another caller has already renewed.
     */
    static synchronized void clearSessionIfMatches(String expectedOwner, String expectedToken) {
        if (expectedOwner.equals(cachedOwner) && expectedToken.equals(token)) clearSession();
    }

    /**
     * No method and no body, so requestJson sends a GET, which may retry once after a 401.
     */
    static JSONObject getJson(ApiConfig config, String endpoint, String owner) throws IOException, JSONException {
        return requestJson(config, endpoint, null, null, owner);
    }

    static JSONObject requestJson(ApiConfig config, String endpoint, String method, JSONObject body, String owner) throws IOException, JSONException {
        // The endpoint must be one of the listed service paths, with book ids of 36 hex-and-dash
        // characters and upload ids of 32 hex digits. An optional query of 1 to 1000 characters
        // without CR, LF or # may follow. Example: /api/novel/models?x=1 passes, /api/other does
        // not.
        if (!endpoint.matches("/(api/native-tasks|api/novel(?:/books(?:/[a-f0-9-]{36}(?:/(?:settings|confirm-direction|confirm-sample|chapters|write|resume|stop|adopt|dismiss|export|handoff))?)?|/models|/import-docx)|api/video-enhancement-(?:models|submissions|tasks)|api/media/stage|api/voice-studio/(?:status|catalog)|api/music-workshop/(?:status|jobs(?:/upload_[a-f0-9]{32}/(?:recover|cancel))?))(?:\\?[^\\r\\n#]{1,1000})?")) {
            throw new IllegalArgumentException("创作服务地址无效");
        }
        // An explicit method wins; otherwise no body means GET and any body means POST.
        String verb = method == null ? (body == null ? "GET" : "POST") : method;
        // A GET that gets 401 is retried once with a freshly issued session token.
        for (int attempt = 0; attempt < (verb.equals("GET") ? 2 : 1); attempt++) {
            // Called on every pass, so after readStatusCode clears the matching token, the second
            // GET attempt gets a newly issued one.
            JSONObject session = ensureSession(config, owner);
            // Stripping the single leading slash joins the path to the fixed origin without a
            // double slash.
            HttpURLConnection connection = (HttpURLConnection) new URL("https://studio.example/" + endpoint.replaceFirst("^/", "")).openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod(verb);
                connection.setRequestProperty("Authorization", "Bearer " + session.getString("token"));
                connection.setRequestProperty("Cache-Control", "no-store");
                if (body != null) {
                    byte[] value = body.toString().getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setFixedLengthStreamingMode(value.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(value);
                    }
                }
                int code = readStatusCode(connection, session, owner);
                // The first 401 on a GET skips reading the body and loops, and the finally block
                // still disconnects. A second 401, or a 401 on any other verb, falls through to
                // the error handling below.
                if (code == 401 && attempt == 0 && verb.equals("GET")) continue;
                InputStream raw = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                try (InputStream input = raw) {
                    byte[] chunk = new byte[8192];
                    int read;
                    // raw may be null for an error status with no body; nothing is read then, and
                    // the empty text fails parsing below.
                    while (raw != null && (read = input.read(chunk)) != -1) {
                        // Reply bodies are capped at 4 MiB.
                        if (value.size() + read > 4 * 1024 * 1024) throw new IOException("任务内容过大");
                        value.write(chunk, 0, read);
                    }
                }
                // Checked before parsing, so a reply for a replaced login is dropped even when it
                // is valid.
                if (!SessionStore.isCurrentToken(owner)) throw new IOException("登录已变化，请重新进入功能");
                final JSONObject data;
                try {
                    data = new JSONObject(new String(value.toByteArray(), StandardCharsets.UTF_8));
                } catch (Exception error) {
                    throw new TaskApiClient.HttpStatusException(code, "创作服务响应暂未确认，请查询原任务");
                }
                // Only 2xx replies are returned; other statuses use the server's error field when
                // it has one.
                if (code < 200 || code >= 300) throw new TaskApiClient.HttpStatusException(code, data.optString("error", "创作服务暂未连接，请稍后刷新"));
                return data;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("请重新登录后查询任务");
    }

    /**
     * A null body leaves the method null, which requestJson turns into a GET.
     */
    static JSONObject postJson(ApiConfig config, String endpoint, JSONObject body, String owner) throws IOException, JSONException {
        return requestJson(config, endpoint, body == null ? null : "POST", body, owner);
    }

    /**
     * Clears only when the cache still holds this owner and the exact token used for this request.
     */
    private static int readStatusCode(HttpURLConnection connection, JSONObject session, String owner) throws IOException, JSONException {
        int code = connection.getResponseCode();
        if (code == 401) clearSessionIfMatches(owner, session.getString("token"));
        return code;
    }

    /**
     * Streams the input in 64 KiB chunks with chunked transfer encoding, so the size is counted
     * while sending; the try-with-resources closes the input on every path.
     */
    static JSONObject uploadVideo(ApiConfig config, String contentType, InputStream input, String owner) throws IOException, JSONException {
        JSONObject session = ensureSession(config, owner);
        HttpURLConnection connection = (HttpURLConnection) new URL("https://studio.example/api/media/stage").openConnection();
        try (InputStream source = input) {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(90000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(65536);
            connection.setRequestProperty("Authorization", "Bearer " + session.getString("token"));
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("X-Media-Purpose", "video-enhancement");
            connection.setRequestProperty("X-Media-Filename", "source.mp4");
            try (OutputStream output = connection.getOutputStream()) {
                byte[] chunk = new byte[65536];
                int read;
                int total = 0;
                while ((read = source.read(chunk)) != -1) {
                    total += read;
                    // The cap is checked before writing, so the chunk that crosses 80 MiB is not
                    // sent, and the request is abandoned before any status is read.
                    if (total > 80 * 1024 * 1024) throw new IOException("视频文件超过80MB");
                    output.write(chunk, 0, read);
                }
                // An empty file is rejected only after the output stream has been opened.
                if (total == 0) throw new IOException("请选择有内容的视频文件");
            }
            int code = readStatusCode(connection, session, owner);
            // Replies are capped at 64 KiB.
            byte[] value = readLimited(connection, code >= 400 ? connection.getErrorStream() : connection.getInputStream(), 65536);
            // A non-JSON reply here surfaces as JSONException, not HttpStatusException.
            JSONObject data = new JSONObject(new String(value, StandardCharsets.UTF_8));
            if (code < 200 || code >= 300) throw new TaskApiClient.HttpStatusException(code, data.optString("error", "视频上传失败"));
            // Comes after the status check, so an error status is still reported when the login
            // has changed.
            if (!SessionStore.isCurrentToken(owner)) throw new IOException("登录已变化，请重新进入功能");
            return data;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Synchronized, so concurrent callers share one cached token instead of each requesting its
     * own.
     */
    static synchronized JSONObject ensureSession(ApiConfig config, String owner) throws IOException, JSONException {
        if (!SessionStore.isCurrentToken(owner)) throw new IOException("登录已变化，请重新进入功能");
        // The cached token is reused while it stays valid for at least another minute.
        if (owner.equals(cachedOwner) && !token.isEmpty() && expiresAt >= System.currentTimeMillis() + 60000) {
            // A new JSONObject on each call means callers cannot change the cached fields through
            // it.
            return new JSONObject().put("token", token).put("phone", phone).put("expiresAt", expiresAt);
        }
        // This network call runs while holding the class lock, so other cache users wait for it.
        JSONObject payload = StudioApi.requestJson(config, "/native-web-session", new JSONObject(), owner);
        if (!SessionStore.isCurrentToken(owner)) throw new IOException("登录已变化，请重新进入功能");
        String issuedToken = payload.optString("token");
        String issuedPhone = payload.optString("phone");
        // The token must be exactly 64 lowercase hex characters, and SessionStore.isOwner must
        // accept the reported phone for this owner; otherwise nothing is cached.
        if (!issuedToken.matches("[a-f0-9]{64}") || !SessionStore.isOwner(issuedPhone, owner)) {
            throw new IOException("会话校验失败，请重新登录");
        }
        cachedOwner = owner;
        token = issuedToken;
        phone = issuedPhone;
        // A missing expiresAt becomes 0, which fails the freshness test, so that token serves only
        // this call and the next call fetches another.
        expiresAt = payload.optLong("expiresAt");
        return new JSONObject().put("token", token).put("phone", phone).put("expiresAt", expiresAt);
    }
}
