/*
 * Fetches a signed update manifest for one of two fixed package and file-name pairs and validates
 * it before returning it as JSON. The response is capped at 128 KiB. It is parsed as an envelope
 * whose base64 payload is checked against a base64 signature with SHA256withRSA and the caller's
 * X.509-encoded public key. The decoded payload must then match the protocol, package name and a
 * fixed signer digest. A manifest with enabled false is returned at that point. Otherwise the
 * version fields, the main apk artifact and up to 32 delta artifacts are checked, with any failure
 * raised as IOException.
 */
package com.pellerio.gptimage2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class UpdateManifest {
    /**
     * Accepts only JSON integers read as Integer or Long; any other type, such as a String or
     * Double, is rejected.
     */
    static long getLong(JSONObject object, String key) throws IOException, JSONException {
        Object value = object.get(key);
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        throw new IOException("更新信息校验未通过");
    }

    /**
     * The download URL must equal an address built from the artifact's own digest and extension,
     * so a valid digest fixes exactly one location. The size cap matches UpdateFiles' 256 MiB
     * limit.
     */
    static void validateArtifact(JSONObject object, String extension) throws IOException, JSONException {
        String sha256 = object.getString("sha256");
        long bytes = getLong(object, "bytes");
        URL downloadUrl = new URL(object.getString("downloadUrl"));
        if (!sha256.matches("[a-f0-9]{64}") || bytes <= 0 || bytes > 256L * 1024L * 1024L || !downloadUrl.toExternalForm().equals("https://updates.example/apk/updates/files/app-client-" + sha256 + "." + extension)) throw new IOException("更新文件地址校验未通过");
    }

    static byte[] base64Decode(String value) throws IOException {
        // The length must be a multiple of four, and '=' may appear only as up to two trailing
        // characters.
        if (value.length() % 4 != 0 || !value.matches("[A-Za-z0-9+/]*={0,2}")) throw new IOException("更新信息校验未通过");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if (c == '=') break;
            // Bits above the lowest 14 may overflow out of the int, but only low bits are ever
            // extracted, so the output is unaffected.
            buffer = (buffer << 6) | "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(c);
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                output.write((buffer >> bits) & 0xFF);
            }
        }
        // Padding must agree with the data length: with "==" the unpadded length leaves remainder
        // 2 modulo 4, with "=" remainder 3, and without padding remainder 0. Bits left over must
        // be zero, e.g. "TQ==" yields 12 bits, emits one byte and leaves 4 zero bits.
        int padding = value.endsWith("==") ? 2 : value.endsWith("=") ? 1 : 0;
        int unpaddedLength = value.length() - padding;
        // Reject inconsistent padding and non-zero leftover bits
        if ((padding == 2 && unpaddedLength % 4 != 2) || (padding == 1 && unpaddedLength % 4 != 3) || (padding == 0 && unpaddedLength % 4 != 0) || (bits > 0 && (buffer & ((1 << bits) - 1)) != 0)) throw new IOException("更新信息校验未通过");
        return output.toByteArray();
    }

    static JSONObject parseManifest(byte[] rawEnvelope, String publicKey, String packageName) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        // The same 128 KiB ceiling as fetchManifest, so directly passed bytes are bounded too.
        if (rawEnvelope.length > 128 * 1024) throw new IOException("更新信息校验未通过");
        JSONObject envelope = new JSONObject(new String(rawEnvelope, StandardCharsets.UTF_8));
        byte[] payload = base64Decode(envelope.getString("payload"));
        byte[] signature = base64Decode(envelope.getString("signature"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(base64Decode(publicKey))));
        verifier.update(payload);
        // The signature covers the raw decoded payload bytes, and the payload is only parsed as
        // JSON after it verifies.
        if (!verifier.verify(signature)) throw new IOException("更新信息校验未通过");

        JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (getLong(manifest, "protocol") != 1L || !packageName.equals(manifest.getString("packageName")) || !"0881373d11e17518d22041b04207f4651f51fcbeb1f9b73609bf8d3f641e31a0".equals(manifest.getString("signerSha256"))) throw new IOException("更新版本不匹配");
        Object enabled = manifest.get("enabled");
        // enabled must be a real JSON boolean; a string like "true" is rejected.
        if (!(enabled instanceof Boolean)) throw new IOException("更新信息校验未通过");
        // A disabled manifest skips the version and artifact checks.
        if (!manifest.getBoolean("enabled")) return manifest;

        long versionCode = getLong(manifest, "versionCode");
        // versionCode must be in 1..2100000000, and versionName must be non-blank and at most 40
        // characters.
        if (versionCode <= 0 || versionCode > 2100000000L || manifest.getString("versionName").trim().isEmpty() || manifest.getString("versionName").length() > 40 || manifest.getString("notes").length() > 2000) throw new IOException("更新信息校验未通过");
        validateArtifact(manifest, "apk");

        JSONArray deltas = manifest.optJSONArray("deltas");
        if (deltas != null) {
            if (deltas.length() > 32) throw new IOException("更新信息校验未通过");
            for (int i = 0; i < deltas.length(); i++) {
                JSONObject delta = deltas.getJSONObject(i);
                validateArtifact(delta, "kpatch");
                // Each delta must start from a strictly lower positive version than the target and
                // name the KAD1 format.
                if (!delta.getString("baseSha256").matches("[a-f0-9]{64}") || getLong(delta, "baseVersionCode") >= versionCode || getLong(delta, "baseVersionCode") <= 0 || !"KAD1".equals(delta.getString("format"))) throw new IOException("更新补丁校验未通过");
            }
        }
        return manifest;
    }

    static JSONObject fetchManifest(String publicKey, String packageName, String manifestFileName) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        // Only two exact package and file-name pairings are allowed; a mismatch fails before any
        // network request.
        if (!("com.pellerio.yunshu".equals(packageName) && "client-release.json".equals(manifestFileName)) && !("com.kestrelai.drama".equals(packageName) && "drama-release.json".equals(manifestFileName))) throw new IOException("更新渠道不匹配");
        URL url = new URL("https://updates.example/apk/updates/" + manifestFileName);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("更新信息暂未读取，请稍后重试");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Rejects the body as soon as it would exceed 128 KiB, without buffering more.
                    if (output.size() + read > 128 * 1024) throw new IOException("更新信息校验未通过");
                    output.write(buffer, 0, read);
                }
                return parseManifest(output.toByteArray(), publicKey, packageName);
            }
        } finally {
            connection.disconnect();
        }
    }
}
