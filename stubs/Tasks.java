// Stand-in backend area, for local runs and tests only: the task service under /apk/client/tasks and the
// generation endpoints that create tasks. Tasks are kept per account, keyed by their request_id (idempotent),
// and finished at once by the completer of their kind (see complete()).
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Tasks {
  static final String HOST = Accounts.HOST;

  /** Works out a finished task's result from its payload; throw Call.Fail(4xx) to refuse the request. */
  interface Completer { Map<String, Object> complete(Task task) throws Exception; }

  static final class Task {
    final String id = "gen_" + Accounts.randomHex(16);
    final long createdAt = System.currentTimeMillis();
    String phone, requestId, kind, feature, state = "queued", error = "";
    Map<String, Object> payload, result;

    Map<String, Object> json() {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("id", id);
      m.put("requestId", requestId);
      m.put("kind", kind);
      m.put("feature", feature);
      m.put("state", state);
      m.put("createdAt", createdAt);
      if (!error.isEmpty()) m.put("error", error);
      if (result != null) m.put("result", result);
      Object metadata = payload.get("metadata");
      if (metadata != null) m.put("metadata", metadata);
      return m;
    }
  }

  static final Map<String, Completer> COMPLETERS = new ConcurrentHashMap<>();
  static final List<Task> TASKS = new ArrayList<>(); // oldest first

  /** Registers how tasks of a kind (image, video, text) are finished. */
  static void complete(String kind, Completer completer) { COMPLETERS.put(kind, completer); }

  static void register() {
    StandIn.route("POST", HOST, "/apk/v1/images/generations", c -> create(c, "image"));
    StandIn.route("POST", HOST, "/apk/v1/video/create", c -> create(c, "video"));
    StandIn.route("POST", HOST, "/apk/api/text-proxy", c -> create(c, "text"));
    StandIn.route("GET", HOST, "/apk/client/tasks/(gen_[a-f0-9]{32})", Tasks::byId);
    StandIn.route("GET", HOST, "/apk/client/tasks", Tasks::list);
    StandIn.route("GET", "studio.example", "/api/task-result/(gen_[a-f0-9]{32})/(\\d+)", Tasks::output);
    complete("image", Tasks::images);
    complete("video", Tasks::video);
  }

  static final Map<String, byte[]> OUTPUTS = new ConcurrentHashMap<>(); // "<task id>/<n>" → bytes

  static String outputUrl(Task task, int n, byte[] bytes) {
    OUTPUTS.put(task.id + "/" + n, bytes);
    return "https://studio.example/api/task-result/" + task.id + "/" + n;
  }

  /** n (1–4) PNGs of the requested size ("WxH", at most 2048 a side), filled with a colour derived from the prompt. */
  private static Map<String, Object> images(Task task) throws Exception {
    String prompt = String.valueOf(task.payload.getOrDefault("prompt", "")).trim();
    if (prompt.isEmpty()) throw new Call.Fail(400, "提示词不能为空");
    String size = String.valueOf(task.payload.getOrDefault("size", "1024x1024"));
    if (!size.matches("\\d{2,4}x\\d{2,4}")) throw new Call.Fail(400, "尺寸无效");
    int w = Math.min(2048, Integer.parseInt(size.split("x")[0])), h = Math.min(2048, Integer.parseInt(size.split("x")[1]));
    int n = Math.max(1, Math.min(4, parseInt(String.valueOf(task.payload.getOrDefault("n", "1")), 1)));
    List<Object> urls = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      int rgb = Color.HSBtoRGB(((prompt.hashCode() & 0xffff) / 65536f + i * 0.1f) % 1f, 0.6f, 0.85f);
      for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      javax.imageio.ImageIO.write(image, "png", png);
      urls.add(outputUrl(task, i, png.toByteArray()));
    }
    return new LinkedHashMap<>(Map.of("urls", urls, "width", w, "height", h));
  }

  /** The stand-in video: the app's own waiting clip stands in for a generated one. */
  private static Map<String, Object> video(Task task) throws Exception {
    if (String.valueOf(task.payload.getOrDefault("prompt", "")).trim().isEmpty()) throw new Call.Fail(400, "提示词不能为空");
    byte[] clip = Files.readAllBytes(Path.of("src/main/res/raw/waiting_video.mp4"));
    return new LinkedHashMap<>(Map.of("video_url", outputUrl(task, 0, clip)));
  }

  /** Serves a task's output to the account that owns it (Bearer), as image/png or video/mp4. */
  private static void output(Call c) throws Exception {
    String phone = Accounts.requireBearer(c);
    if (phone == null) return;
    Task task = find(phone, c.group(1));
    byte[] bytes = task == null ? null : OUTPUTS.get(task.id + "/" + c.group(2));
    if (bytes == null) throw new Call.Fail(404, "资产不存在");
    c.bytes(200, task.kind.equals("video") ? "video/mp4" : "image/png", bytes);
  }

  /** The account's task with this id or request id, or null. */
  static synchronized Task find(String phone, String id) {
    for (Task t : TASKS) if (t.phone.equals(phone) && (t.id.equals(id) || t.requestId.equals(id))) return t;
    return null;
  }

  static synchronized List<Task> of(String phone) {
    List<Task> out = new ArrayList<>();
    for (int i = TASKS.size() - 1; i >= 0; i--) if (TASKS.get(i).phone.equals(phone)) out.add(TASKS.get(i));
    return out;
  }

  private static void create(Call c, String kind) throws Exception {
    String phone = Accounts.requireSession(c);
    if (phone == null) return;
    Map<String, Object> payload = c.json();
    String requestId = payload.get("request_id") instanceof String ? (String) payload.get("request_id") : "";
    if (requestId.isEmpty()) throw new Call.Fail(400, "缺少 request_id");
    String feature = payload.get("feature") instanceof String ? (String) payload.get("feature") : kind;
    // The image endpoint also takes video bodies (the client's same-origin video path).
    if (kind.equals("image") && feature.startsWith("video")) kind = "video";
    Task task;
    synchronized (Tasks.class) {
      task = find(phone, requestId);
      if (task == null) {
        task = new Task();
        task.phone = phone;
        task.requestId = requestId;
        task.kind = kind;
        task.feature = feature;
        task.payload = payload;
        Completer completer = COMPLETERS.get(kind);
        if (completer == null) throw new Call.Fail(400, "暂不支持的任务类型");
        task.result = completer.complete(task); // a refusal (Call.Fail) stores nothing
        task.state = "completed";
        TASKS.add(task);
      }
    }
    c.json(200, task.json());
  }

  private static void byId(Call c) throws Exception {
    String phone = Accounts.requireSession(c);
    if (phone == null) return;
    Task task = find(phone, c.group(1));
    if (task == null) throw new Call.Fail(404, "任务不存在");
    c.json(200, task.json());
  }

  /** ?request_id= (matches a request id or a task id), else pages of ?limit= newest first, optionally by ?feature=. */
  private static void list(Call c) throws Exception {
    String phone = Accounts.requireSession(c);
    if (phone == null) return;
    List<Object> rows = new ArrayList<>();
    String requestId = c.param("request_id");
    if (requestId != null) {
      Task task = find(phone, requestId);
      if (task != null) rows.add(task.json());
      c.json(200, Map.of("tasks", rows));
      return;
    }
    int limit = Math.max(1, Math.min(50, parseInt(c.param("limit"), 20)));
    int page = Math.max(1, parseInt(c.param("page"), 1));
    String feature = c.param("feature");
    List<Task> all = new ArrayList<>();
    for (Task t : of(phone)) if (feature == null || feature.equals(t.feature)) all.add(t);
    for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) rows.add(all.get(i).json());
    c.json(200, Map.of("tasks", rows, "page", page, "hasMore", page * limit < all.size()));
  }

  static int parseInt(String s, int fallback) {
    try {
      return s == null ? fallback : Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }
}
