/*
 * Tests the app's update path from end to end: parsing a signed manifest, the strict base64 and
 * artifact rules, a resumable download checked against length and hash, rebuilding a file from a
 * gzip delta patch, and the install-result receiver. The helpers at the bottom build what the code
 * under test reads: RSA key pairs, a JSON envelope holding the base64 payload and its
 * SHA256withRSA signature, gzip patch streams, and lowercase SHA-256 hex digests. The refused
 * helper requires an IOException with an exact message, so each failure case pins down which check
 * tripped. The download test starts a local HttpServer whose answers are switched through a shared
 * one-element mode array.
 */
package com.pellerio.gptimage2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UpdateTest extends AppTest {
    /**
     * Written as signerSha256 into every test manifest; with packageName com.pellerio.yunshu the
     * test expects such a manifest to be accepted.
     */
    private static final String SIGNER = "0881373d11e17518d22041b04207f4651f51fcbeb1f9b73609bf8d3f641e31a0";

    @Test
    public void checkRefusesTheStandInManifest() {
        start();
        signUp();
        click("检查更新");
        // waitUntil polls while the check runs off the UI thread; the same refusal text must then
        // show both in the view tree and as the latest toast.
        waitUntil("refusal", () -> find("检查更新未完成：更新信息校验未通过") != null);
        assertEquals("检查更新未完成：更新信息校验未通过", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parseManifestVerifiesSignatureAndFields() throws Exception {
        // Two independent pairs: an envelope signed with other must fail when checked against the
        // public key of keys.
        KeyPair keys = rsa(), other = rsa();
        // The public key goes in as standard base64 of its X.509 encoding, the form parseManifest
        // is given here.
        String pub = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // hex returns a SHA-256 digest, so sha is just a well-formed 64-hex value; the download
        // URL has to embed it and end in the artifact's extension.
        String sha = hex(new byte[] {1});
        JSONObject m = new JSONObject().put("protocol", 1).put("packageName", "com.pellerio.yunshu").put("signerSha256", SIGNER)
                .put("enabled", true).put("versionCode", 2).put("versionName", "1.1").put("notes", "修复").put("sha256", sha).put("bytes", 10)
                .put("downloadUrl", "https://updates.example/apk/updates/files/app-client-" + sha + ".apk");
        // An accepted envelope gives back the payload object, so versionCode reads back as 2.
        assertEquals(2, UpdateManifest.parseManifest(envelope(m, keys), pub, "com.pellerio.yunshu").getLong("versionCode"));
        // With enabled false the manifest is still accepted even though versionCode is not a
        // number, and the result reports enabled false.
        assertFalse(UpdateManifest.parseManifest(envelope(new JSONObject(m.toString()).put("enabled", false).put("versionCode", "x"), keys), pub, "com.pellerio.yunshu").getBoolean("enabled"));
        refused("更新信息校验未通过", () -> UpdateManifest.parseManifest(envelope(m, other), pub, "com.pellerio.yunshu"));
        // The signature is valid but the caller expects another package, which gives the
        // version-mismatch message.
        refused("更新版本不匹配", () -> UpdateManifest.parseManifest(envelope(m, keys), pub, "com.kestrelai.drama"));
        // Only the extension differs from the accepted URL, and that alone is enough to refuse the
        // address.
        JSONObject badUrl = new JSONObject(m.toString()).put("downloadUrl", "https://updates.example/apk/updates/files/app-client-" + sha + ".kpatch");
        refused("更新文件地址校验未通过", () -> UpdateManifest.parseManifest(envelope(badUrl, keys), pub, "com.pellerio.yunshu"));
    }

    @Test
    public void base64AndArtifactRulesAreStrict() throws Exception {
        assertEquals("hi", new String(UpdateManifest.base64Decode("aGk="), StandardCharsets.UTF_8));
        assertEquals("h", new String(UpdateManifest.base64Decode("aA=="), StandardCharsets.UTF_8));
        // Refused in turn: missing padding, an inner space, padding before data, nonzero leftover
        // bits after the last full byte ("aGl=" and "aG==" where "aGk=" and "aA==" are canonical),
        // and a trailing newline.
        for (String bad : new String[] {"aGk", "aG k", "a=Gk", "aGl=", "aG==", "aGk=\n"}) refused("更新信息校验未通过", () -> UpdateManifest.base64Decode(bad));

        String sha = hex(new byte[] {2});
        JSONObject ok = new JSONObject().put("sha256", sha).put("bytes", 5).put("downloadUrl", "https://updates.example/apk/updates/files/app-client-" + sha + ".kpatch");
        // Accepted because the URL ends in .kpatch and the kind asked for is kpatch; asking for
        // apk on the next line fails.
        UpdateManifest.validateArtifact(ok, "kpatch");
        refused("更新文件地址校验未通过", () -> { UpdateManifest.validateArtifact(ok, "apk"); return null; });
        // A zero size gets the address message, but a size given as a string gets the information
        // message, so the two checks report differently.
        refused("更新文件地址校验未通过", () -> { UpdateManifest.validateArtifact(new JSONObject(ok.toString()).put("bytes", 0), "kpatch"); return null; });
        refused("更新信息校验未通过", () -> { UpdateManifest.validateArtifact(new JSONObject(ok.toString()).put("bytes", "5"), "kpatch"); return null; });
    }

    @Test
    public void downloadFileResumesAndRejectsBadAnswers() throws Exception {
        byte[] data = new byte[100000];
        // Each byte is (i * 7) truncated to a byte, so a misplaced offset changes the content and
        // the hash.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        String sha = hex(data);
        // mode picks the server's answer: "range" serves honestly, "badrange" always claims
        // Content-Range 0-99999 whatever was asked, and "oversize" sends the whole file plus 10
        // extra bytes. seenRange keeps the last Range header received.
        String[] mode = {"range"}, seenRange = {null};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            seenRange[0] = range;
            // A request without Range starts at 0. "bytes=30000-" becomes 30000, and the body is
            // the rest of data from there.
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
            byte[] body = mode[0].equals("oversize") ? Arrays.copyOf(data, data.length + 10) : Arrays.copyOfRange(data, start, data.length);
            if (range != null) ex.getResponseHeaders().set("Content-Range", mode[0].equals("badrange") ? "bytes 0-99999/100000" : "bytes " + start + "-99999/100000");
            // Status 206 and Content-Range are sent only for ranged requests; otherwise it is a
            // plain 200 with the full body.
            ex.sendResponseHeaders(range != null ? 206 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/f");
            File dir = Files.createTempDirectory("upd").toFile(), part = new File(dir, "a.part"), done = new File(dir, "a.apk");
            long[] last = {0};
            // Keeps only the latest byte count reported, for the check after the first download.
            UpdateFiles.ProgressListener progress = (n, total) -> last[0] = n;

            // A 30000-byte partial file makes downloadFile resume. It must ask for bytes=30000-,
            // write the complete file, remove the partial file and report all 100000 bytes.
            Files.write(part.toPath(), Arrays.copyOf(data, 30000));
            UpdateFiles.downloadFile(url, part, done, data.length, sha, () -> false, progress);
            assertEquals("bytes=30000-", seenRange[0]);
            assertArrayEquals(data, Files.readAllBytes(done.toPath()));
            assertFalse(part.exists());
            assertEquals(data.length, last[0]);

            done.delete();
            Files.write(part.toPath(), Arrays.copyOf(data, 30000));
            // When the pause callback returns true, PausedException is thrown and the partial file
            // is kept so a later call can resume from it.
            try { UpdateFiles.downloadFile(url, part, done, data.length, sha, () -> true, progress); fail(); } catch (UpdateFiles.PausedException e) { assertTrue(part.exists()); }
            mode[0] = "badrange";
            // Still resuming from 30000, but the answer claims to start at 0; the mismatch is a
            // VerifyException and the partial file is deleted.
            try { UpdateFiles.downloadFile(url, part, done, data.length, sha, () -> false, progress); fail(); } catch (UpdateFiles.VerifyException e) { assertFalse(part.exists()); }
            mode[0] = "oversize";
            // With no partial file left, the request has no Range and gets 100010 bytes against
            // the expected 100000, which is refused.
            try { UpdateFiles.downloadFile(url, part, done, data.length, sha, () -> false, progress); fail(); } catch (UpdateFiles.VerifyException e) { assertFalse(part.exists()); }
            mode[0] = "range";
            // The bytes are correct but the expected hash is wrong, so neither the partial nor the
            // final file may remain.
            try { UpdateFiles.downloadFile(url, part, done, data.length, hex(new byte[] {3}), () -> false, progress); fail(); } catch (UpdateFiles.VerifyException e) { assertFalse(part.exists() || done.exists()); }
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void applyDeltaRebuildsAndRejectsBadPatches() throws Exception {
        File dir = Files.createTempDirectory("delta").toFile(), old = new File(dir, "old.apk"), patch = new File(dir, "p.kpatch"), out = new File(dir, "new.apk");
        byte[] oldBytes = "0123456789abcdef".getBytes(StandardCharsets.UTF_8), literal = "XYZ".getBytes(StandardCharsets.UTF_8);
        Files.write(old.toPath(), oldBytes);
        // Matches the patch ops traced in patch: old[4..10) "456789", then "XYZ", then old[10..12)
        // "ab", 11 bytes in all.
        byte[] expected = "456789XYZab".getBytes(StandardCharsets.UTF_8);
        UpdateFiles.ProgressListener progress = (n, total) -> {};

        Files.write(patch.toPath(), patch(0x4B414431, oldBytes, expected, literal, false));
        // The size and hash passed in are those of expected, so the rebuilt file is checked
        // against them as well as against the patch header.
        UpdateFiles.applyDelta(old, patch, out, expected.length, hex(expected), () -> false, progress);
        assertArrayEquals(expected, Files.readAllBytes(out.toPath()));

        Files.write(patch.toPath(), patch(0x4B414430, oldBytes, expected, literal, false));
        // The magic differs from the accepted one in its last byte; the patch is refused and no
        // output file is left.
        try { UpdateFiles.applyDelta(old, patch, out, expected.length, hex(expected), () -> false, progress); fail(); } catch (UpdateFiles.VerifyException e) { assertFalse(out.exists()); }
        Files.write(patch.toPath(), patch(0x4B414431, oldBytes, expected, literal, true));
        // The ops are valid, but one byte after the end op is enough to refuse the patch.
        try { UpdateFiles.applyDelta(old, patch, out, expected.length, hex(expected), () -> false, progress); fail(); } catch (UpdateFiles.VerifyException e) { assertFalse(out.exists()); }
    }

    @Test
    public void installReceiverFlagsARetryOnlyWhenNotInstalled() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("app-update-install", Context.MODE_PRIVATE);
        // Cleared first so a retry flag left by another test cannot satisfy the assertions.
        prefs.edit().clear().commit();
        // A successful status must not write the retry key at all, while an aborted install sets
        // it to true.
        new AppUpdateInstallReceiver().onReceive(context, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertFalse(prefs.contains("retry"));
        new AppUpdateInstallReceiver().onReceive(context, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertTrue(prefs.getBoolean("retry", false));
    }

    /** A KAD1 patch: copy old[4..10), literal, copy old[10..12), end; optionally one trailing byte. */
    private static byte[] patch(int magic, byte[] old, byte[] result, byte[] literal, boolean trailing) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            // Header: int magic, long old length, long new length, then 32-byte SHA-256 digests of
            // old and of result. Ops follow: 0 copies (long offset, int length) from old, 1 writes
            // (int length) literal bytes, 0xFF ends. The whole stream is gzip-compressed.
            out.writeInt(magic);
            out.writeLong(old.length);
            out.writeLong(result.length);
            out.write(MessageDigest.getInstance("SHA-256").digest(old));
            out.write(MessageDigest.getInstance("SHA-256").digest(result));
            out.writeByte(0); out.writeLong(4); out.writeInt(6);
            out.writeByte(1); out.writeInt(literal.length); out.write(literal);
            out.writeByte(0); out.writeLong(10); out.writeInt(2);
            out.writeByte(0xFF);
            if (trailing) out.writeByte(0);
        }
        // Read only after try-with-resources has closed the gzip stream, which writes its trailer;
        // reading earlier would give an incomplete stream.
        return bytes.toByteArray();
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    private static byte[] envelope(JSONObject manifest, KeyPair keys) throws Exception {
        // The signature covers these exact UTF-8 bytes, and the payload field carries the same
        // bytes in base64, so the verifier checks what was signed.
        byte[] payload = manifest.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(payload);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        // Hashes data and hex-encodes the digest rather than data itself; every sha in these tests
        // is a 64-character lowercase SHA-256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static void refused(String message, Callable<?> work) {
        try {
            work.call();
            // fail throws AssertionError, which is not an Exception, so an accepted input escapes
            // the catch below and fails the test.
            fail("accepted; expected " + message);
        } catch (Exception e) {
            // The message must match exactly, which is how the tests tell the signature, version
            // and address refusals apart.
            assertTrue(e.getClass().getSimpleName(), e instanceof IOException);
            assertEquals(message, e.getMessage());
        }
    }
}
