// Stand-in backend area, for local runs and tests only: app update manifest and files (updates.example).
// The manifest is signed with a key pair this stand-in makes at start, not the maker's key, so the app's
// signature check refuses it, as it must. The one file held is a small zip made at start.

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Updates {
  static final String HOST = "updates.example";
  private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>(); // file name → bytes
  private static KeyPair keys;

  static void register() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(3072);
    keys = gen.generateKeyPair();
    byte[] apk = standInApk("1.1");
    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
    FILES.put("app-client-" + sha + ".apk", apk);

    Map<String, Object> m = new LinkedHashMap<>();
    m.put("protocol", 1);
    m.put("packageName", "com.pellerio.yunshu");
    m.put("signerSha256", "0881373d11e17518d22041b04207f4651f51fcbeb1f9b73609bf8d3f641e31a0");
    m.put("enabled", true);
    m.put("versionCode", 2);
    m.put("versionName", "1.1");
    m.put("notes", "稳定性改进");
    m.put("sha256", sha);
    m.put("bytes", apk.length);
    m.put("downloadUrl", "https://" + HOST + "/apk/updates/files/app-client-" + sha + ".apk");
    byte[] manifest = Json.write(m).getBytes(StandardCharsets.UTF_8);

    StandIn.route("GET", HOST, "/apk/updates/client-release\\.json", c -> c.json(200, envelope(manifest)));
    StandIn.route("GET", HOST, "/apk/updates/files/([^/]+)", c -> {
      byte[] data = FILES.get(c.group(1));
      if (data == null) c.json(404, Map.of("error", "not_found"));
      else c.bytesWithRange(c.group(1).endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream", data);
    });
  }

  /** {payload, signature}: strict base64 of the payload and of its SHA256withRSA signature by this stand-in's key. */
  static Map<String, Object> envelope(byte[] payload) throws Exception {
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(payload);
    Map<String, Object> env = new LinkedHashMap<>();
    env.put("payload", Base64.getEncoder().encodeToString(payload));
    env.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
    return env;
  }

  /** A zip with one text entry: the stand-in's update file (not an installable package). */
  static byte[] standInApk(String versionName) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.putNextEntry(new ZipEntry("stand-in-update.txt"));
      zip.write(("stand-in update " + versionName + "\n").getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    return out.toByteArray();
  }
}
