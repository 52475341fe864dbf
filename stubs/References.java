// Stand-in backend area, for local runs and tests only: reference uploads for video generation (stored per
// account, served back at the URL the upload returns) and text tasks (finished at once with a reply built
// from the message).
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class References {
  static final int MAX_UPLOAD = 50 * 1024 * 1024;

  private record Upload(String phone, String kind, String mime, String name, byte[] bytes) {}

  private static final Map<String, Upload> UPLOADS = new ConcurrentHashMap<>(); // upload id → upload

  static void register() {
    // Uploads go to the origin of the video endpoint: the default one, or api.example for the direct path.
    for (String host : new String[] {Accounts.HOST, "api.example"}) {
      StandIn.route("POST", host, "/apk/v1/uploads", References::upload);
      StandIn.route("GET", host, "/apk/v1/uploads/(up_[a-f0-9]{32})", References::serve);
    }
    Tasks.complete("text", References::reply);
  }

  /** Raw body with Content-Type, X-Upload-Kind (image|video|audio) and X-File-Name; answers {url, id, kind, size}. */
  private static void upload(Call c) throws Exception {
    String phone = Accounts.requireSession(c);
    if (phone == null) return;
    String kind = c.header("X-Upload-Kind") == null ? "" : c.header("X-Upload-Kind").trim();
    if (!kind.matches("image|video|audio")) throw new Call.Fail(400, "素材类型无效");
    if (c.body.length == 0) throw new Call.Fail(400, "参考素材为空");
    if (c.body.length > MAX_UPLOAD) throw new Call.Fail(413, "参考素材超过50MB");
    String mime = c.header("Content-Type") == null ? "application/octet-stream" : c.header("Content-Type");
    String name = c.header("X-File-Name") == null ? "" : URLDecoder.decode(c.header("X-File-Name"), StandardCharsets.UTF_8);
    String id = "up_" + Accounts.randomHex(16);
    UPLOADS.put(id, new Upload(phone, kind, mime, name, c.body));
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("url", "https://" + c.host + "/apk/v1/uploads/" + id);
    out.put("id", id);
    out.put("kind", kind);
    out.put("size", c.body.length);
    c.json(200, out);
  }

  /** The hosted reference, as a generation service would fetch it: by its unguessable URL, no login. */
  private static void serve(Call c) throws Exception {
    Upload u = UPLOADS.get(c.group(1));
    if (u == null) throw new Call.Fail(404, "素材不存在");
    c.bytes(200, u.mime, u.bytes);
  }

  /** The text task's reply: the message's lines, tidied into one prompt. */
  private static Map<String, Object> reply(Tasks.Task task) {
    String message = String.valueOf(task.payload.getOrDefault("message", "")).trim();
    if (message.isEmpty()) throw new Call.Fail(400, "消息不能为空");
    StringBuilder out = new StringBuilder();
    for (String line : message.split("\n")) {
      line = line.trim().replaceAll("[。；]+$", "");
      if (line.isEmpty()) continue;
      out.append(out.length() == 0 ? "" : "；").append(line);
    }
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("reply", "按收到的 " + message.length() + " 字说明整理：" + out);
    return result;
  }
}
