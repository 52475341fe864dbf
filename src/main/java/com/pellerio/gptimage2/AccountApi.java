/*
 * Talks to the account service with JSON over HttpURLConnection. login and register go through
 * postAuth, which POSTs credentials and saves any returned session token in SessionStore.
 * fetchAccount and updateProfile go through requestAccount, which sends a GET or a PATCH with a
 * given session token and rejects the reply if that token is no longer current. Both helpers build
 * the base URL by cutting config.configUrl at the api-config path. Both turn socket timeouts into
 * AuthException 408, unknown hosts into 503, and error replies into AuthException with the HTTP
 * status and the server's error text. parseAccount reduces each reply to an Account and also works
 * when the account object is missing.
 */
package com.pellerio.gptimage2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account service client. Its base URL is derived from config.configUrl.
 */
final class AccountApi {
    /**
     * Carries the real HTTP status, or 408 or 503 for a timeout or an unknown host, so callers
     * such as login can branch on it.
     */
    static final class AuthException extends Exception {
        final int statusCode;
        AuthException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    /**
     * Immutable profile snapshot; null strings become empty strings, so callers never see null
     * text fields.
     */
    static final class Account {
        final String nickname;
        final String avatarId;
        final String avatarUrl;
        final boolean canChangeDisplayName;
        final long nextNameChangeAt;

        Account(String nickname, String avatarId, String avatarUrl,
                boolean canChangeDisplayName, long nextNameChangeAt) {
            this.nickname = nickname == null ? "" : nickname;
            this.avatarId = avatarId == null ? "" : avatarId;
            this.avatarUrl = avatarUrl == null ? "" : avatarUrl;
            this.canChangeDisplayName = canChangeDisplayName;
            this.nextNameChangeAt = nextNameChangeAt;
        }
    }

    /**
     * The password is sent as its SHA-256 hash; a 401 repeats the attempt with the plain password
     * added as well. Auth errors other than 401 propagate unchanged.
     */
    Account login(ApiConfig config, String phone, String password) throws AuthException, IOException,
            NoSuchAlgorithmException, JSONException {
        // The hash is computed once and sent in both attempts.
        String passwordHash = sha256Hex(password);
        JSONObject body;
        try {
            body = postAuth(config, "/client/auth/login", phone, passwordHash, "", "", "");
        } catch (AuthException error) {
            // Only a 401 leads to the second attempt, which adds the plain password field; other
            // statuses, IOException and JSONException leave without a retry.
            if (error.statusCode != 401) throw error;
            body = postAuth(config, "/client/auth/login", phone, passwordHash, "", password, "");
        }
        // A reply without an account object still gives an Account with empty strings, name change
        // allowed and timestamp 0.
        return parseAccount(body.optJSONObject("account"));
    }

    /**
     * Takes an already hashed password and sends an empty plain password, so postAuth adds no
     * password field.
     */
    Account register(ApiConfig config, String phone, String passwordHash,
                     String referralCode) throws AuthException, IOException, JSONException {
        return parseAccount(postAuth(config, "/client/auth/register", phone, passwordHash,
                "", "", referralCode).optJSONObject("account"));
    }

    /**
     * A null body makes requestAccount send a GET with this token.
     */
    Account fetchAccount(ApiConfig config, String sessionToken) throws AuthException, IOException, JSONException {
        return requestAccount(config, "/client/auth/me", null, sessionToken);
    }

    /**
     * A non-null body makes requestAccount send a PATCH with this JSON.
     */
    Account updateProfile(ApiConfig config, JSONObject body, String sessionToken)
            throws AuthException, IOException, JSONException {
        return requestAccount(config, "/client/auth/profile", body, sessionToken);
    }

    private JSONObject postAuth(ApiConfig config, String path, String phone, String passwordHash,
                                String nickname, String password, String referralCode)
            throws AuthException, IOException, JSONException {
        String base = config.configUrl;
        int marker = base.indexOf("/client/api-config");
        if (marker >= 0) base = base.substring(0, marker);
        // An empty base would leave a URL with no protocol, which new URL rejects; this check
        // fails earlier with IllegalStateException.
        if (base.isEmpty()) throw new IllegalStateException("账号服务器地址未配置");
        JSONObject body = new JSONObject()
                .put("phone", phone)
                .put("passwordHash", passwordHash)
                .put("nickname", nickname == null ? "" : nickname)
                .put("referralCode", referralCode == null ? "" : referralCode)
                .put("clientId", config.clientId);
        // The first login attempt passes an empty password, so it sends only the hash.
        if (password != null && !password.isEmpty()) body.put("password", password);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Yunshu-Client-Id", config.clientId);
            // Headers must be set before the body is written, because HttpURLConnection fixes them
            // once output starts.
            SessionStore.applySession(connection);
            connection.setDoOutput(true);
            byte[] value = body.toString().getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so multi-byte text such
            // as Chinese nicknames is framed correctly.
            connection.setFixedLengthStreamingMode(value.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(value);
            }
            int code = connection.getResponseCode();
            // getInputStream throws for error statuses, so codes of 400 and above use the error
            // stream; that stream may be null, and readAll turns null into an empty array.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text;
            try {
                text = new String(readAll(stream), StandardCharsets.UTF_8);
            } finally {
                if (stream != null) stream.close();
            }
            // An empty body parses as {}, so the fallback error text and the account defaults
            // apply; non-JSON text throws JSONException.
            JSONObject response = new JSONObject(text.isEmpty() ? "{}" : text);
            if (code >= 400) throw new AuthException(code, response.optString("error", "账号服务请求失败"));
            String token = response.optString("sessionToken", "");
            if (!token.isEmpty()) {
                // Reached only for replies below 400; the token is stored together with the phone
                // used in the request.
                SessionStore.storeSession(token, phone);
            }
            return response;
        } catch (SocketTimeoutException error) {
            throw new AuthException(408, "连接超时，请检查网络后重试");
        } catch (UnknownHostException error) {
            throw new AuthException(503, "暂时连接不上账号服务，请切换网络后重试");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Uses the caller's token, 8-second timeouts and never stores a session; the reply is accepted
     * only while that token is still current.
     */
    private Account requestAccount(ApiConfig config, String path, JSONObject body, String sessionToken)
            throws AuthException, IOException, JSONException {
        String base = config.configUrl;
        int marker = base.indexOf("/client/api-config");
        if (marker >= 0) base = base.substring(0, marker);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod(body == null ? "GET" : "PATCH");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Yunshu-Client-Id", config.clientId);
            // Attaches the given token rather than the stored session.
            SessionStore.applySessionFor(connection, sessionToken);
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                byte[] value = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(value.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(value);
                }
            }
            int code = connection.getResponseCode();
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            try {
                String text = new String(readAll(stream), StandardCharsets.UTF_8);
                JSONObject response = new JSONObject(text.isEmpty() ? "{}" : text);
                if (code >= 400) throw new AuthException(code, response.optString("error", "资料同步失败，请重试"));
                // Checked after the reply arrives: if the current session changed in the meantime,
                // the profile is rejected with 409 instead of being returned.
                if (!SessionStore.isCurrentToken(sessionToken)) {
                    throw new AuthException(409, "账号已切换，请重新同步");
                }
                return parseAccount(response.optJSONObject("account"));
            } finally {
                if (stream != null) stream.close();
            }
        } catch (SocketTimeoutException error) {
            throw new AuthException(408, "连接超时，请检查网络后重试");
        } catch (UnknownHostException error) {
            throw new AuthException(503, "暂时连接不上账号服务，请切换网络后重试");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Missing fields default to empty strings, canChangeDisplayName true and nextNameChangeAt 0.
     */
    private Account parseAccount(JSONObject value) {
        JSONObject source = value == null ? new JSONObject() : value;
        return new Account(source.optString("nickname", ""), source.optString("avatarId", ""),
                source.optString("avatarUrl", ""), source.optBoolean("canChangeDisplayName", true),
                source.optLong("nextNameChangeAt", 0));
    }

    /**
     * Reads in 2048-byte chunks until end of stream, with no size cap.
     */
    private byte[] readAll(InputStream stream) throws IOException {
        if (stream == null) return new byte[0];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int count;
        while ((count = stream.read(buffer)) != -1) output.write(buffer, 0, count);
        return output.toByteArray();
    }

    /**
     * Formats each of the 32 digest bytes as two lowercase hex digits, 64 characters in all;
     * Formatter treats a Byte as unsigned for %x, so -1 prints as ff. String.valueOf turns a null
     * password into the text null before hashing.
     */
    private String sha256Hex(String value) throws NoSuchAlgorithmException {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : bytes) result.append(String.format(Locale.US, "%02x", item));
        return result.toString();
    }
}
