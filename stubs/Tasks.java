// Stand-in backend area, for local runs and tests only: the task service under /apk/client/tasks and the
// generation endpoints that create tasks. Tasks are kept per account, keyed by their request_id (idempotent),
// and finished at once by the completer of their kind (see complete()). Also the generation settings
// (/apk/client/api-config, the studio catalog), the direct video path (create, then query finishes it), the
// account's image assets (one per image output, listed until deleted) and the web studio's view of the tasks
// (/api/native-tasks).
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
    StandIn.route("GET", HOST, "/apk/client/api-config", Tasks::apiConfig);
    StandIn.route("GET", HOST, "/apk/client/studio/catalog", Tasks::catalog);
    StandIn.route("POST", "api.example", "/apk/v1/video/create", Tasks::createDirect);
    StandIn.route("GET", "*", "/apk/v1/video/query", Tasks::queryDirect);
    StandIn.route("GET", "studio.example", "/api/image-cache/(gen_[a-f0-9]{32})", Tasks::asset);
    StandIn.route("GET", HOST, "/apk/client/image-assets", Tasks::assets);
    StandIn.route("POST", HOST, "/apk/client/image-assets/(gen_[a-f0-9]{32})/delete", Tasks::deleteAsset);
    StandIn.route("GET", "studio.example", "/api/native-tasks", Tasks::nativeTasks);
  }

  // ---- generation settings ----

  /** The models on offer: what /api-config lists per kind, and the studio catalog's display data for each. */
  @SuppressWarnings("unchecked")
  static final List<Map<String, Object>> MODELS = (List<Map<String, Object>>) Json.parse("""
      [{"type": "image", "id": "gpt-image-2", "name": "GPT Image 2", "points": 4,
        "category": "openai", "categoryLabel": "OpenAI 系列",
        "imageParameters": {"sizes": ["1024x1024", "1536x1024", "1024x1536"], "qualities": ["high", "medium", "low"],
                            "formats": ["png", "jpeg", "webp"]},
        "backgroundOptions": ["auto", "transparent", "opaque"], "outputBackground": "auto"},
       {"type": "image", "id": "seedream-4", "name": "Seedream 4.0", "points": 3,
        "category": "seed", "categoryLabel": "豆包系列",
        "imageParameters": {"sizes": ["2048x2048", "2304x1728", "1728x2304"], "styles": ["vivid", "natural"],
                            "formats": ["png", "jpeg"]}},
       {"type": "image", "id": "flux-kontext", "name": "FLUX Kontext", "points": 2,
        "category": "flux", "categoryLabel": "FLUX 系列"},
       {"type": "video", "id": "sd-2.0", "name": "Seedance 2.0", "points": 20,
        "resolutionPoints": {"480P": 10, "720P": 20, "1080P": 40},
        "modelControls": {"resolutions": ["480P", "720P", "1080P"], "durationSeconds": [5, 10],
                          "aspectRatios": ["16:9", "9:16", "1:1"], "billingMode": "per_resolution",
                          "maxReferenceImages": 9, "maxReferenceVideos": 3, "maxReferenceAudios": 3},
        "category": "seed", "categoryLabel": "豆包系列"},
       {"type": "video", "id": "MiniMax-H3", "name": "海螺 H3", "points": 8,
        "modelControls": {"resolutions": ["768P", "1080P"], "durationSeconds": [6, 10], "aspectRatios": ["16:9", "9:16"],
                          "billingMode": "per_second", "durationPoints": {"768P": 8, "1080P": 16}},
        "category": "minimax", "categoryLabel": "MiniMax 系列"}]
      """);
  static final List<String> CATALOG_FIELDS = List.of("category", "categoryLabel", "imageParameters", "backgroundOptions", "outputBackground");

  /** The settings for ?kind= (image by default): endpoints on the host that was asked, and all models with their type. */
  private static void apiConfig(Call c) throws Exception {
    if (Accounts.requireSession(c) == null) return;
    String kind = c.param("kind") == null ? "image" : c.param("kind").trim().toLowerCase();
    String base = "https://" + c.host + "/apk";
    List<Object> models = new ArrayList<>();
    String firstOfKind = null;
    for (Map<String, Object> m : MODELS) {
      Map<String, Object> item = new LinkedHashMap<>(m);
      item.keySet().removeAll(CATALOG_FIELDS);
      models.add(item);
      if (firstOfKind == null && kind.equals(m.get("type"))) firstOfKind = (String) m.get("id");
    }
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("imageEndpoint", base + (kind.equals("video") ? "/v1/video/create" : "/v1/images/generations"));
    out.put("taskEndpointTemplate", base + "/v1/video/query?id={task_id}");
    out.put("textEndpoint", base + "/api/text-proxy");
    if (firstOfKind != null) out.put("model", firstOfKind);
    out.put("timeoutSeconds", 60);
    out.put("pollSeconds", 1);
    out.put("maxPollCount", 60);
    out.put("availableModels", models);
    c.json(200, out);
  }

  /** Display data of every model: category, labels and the image options. */
  private static void catalog(Call c) throws Exception {
    if (Accounts.requireSession(c) == null) return;
    List<Object> models = new ArrayList<>();
    for (Map<String, Object> m : MODELS) {
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("id", m.get("id"));
      for (String field : CATALOG_FIELDS) if (m.containsKey(field)) entry.put(field, m.get(field));
      models.add(entry);
    }
    c.json(200, Map.of("models", models));
  }

  // ---- the direct video path (an endpoint not on the config's origin) ----

  /** Takes the job queued: {id, task_id, state, status}; the first query finishes it. */
  private static void createDirect(Call c) throws Exception {
    String phone = Accounts.requireSession(c);
    if (phone == null) return;
    Map<String, Object> payload = c.json();
    Task task = new Task();
    task.phone = phone;
    task.requestId = payload.get("request_id") instanceof String ? (String) payload.get("request_id") : task.id;
    task.kind = "video";
    task.feature = payload.get("feature") instanceof String ? (String) payload.get("feature") : "video";
    task.payload = payload;
    synchronized (Tasks.class) {
      TASKS.add(task);
    }
    c.json(200, Map.of("id", task.id, "task_id", task.id, "state", task.state, "status", task.state));
  }

  /** ?id=: the task's snapshot, finished by its completer on the first query (status failed + message when it refuses). */
  private static void queryDirect(Call c) throws Exception {
    String phone = Accounts.requireSession(c);
    if (phone == null) return;
    Task task = find(phone, c.param("id") == null ? "" : c.param("id"));
    if (task == null) throw new Call.Fail(404, "任务不存在");
    synchronized (Tasks.class) {
      if (task.state.equals("queued")) {
        try {
          task.result = COMPLETERS.get(task.kind).complete(task);
          task.state = "completed";
        } catch (Call.Fail refused) {
          task.state = "failed";
          task.error = refused.getMessage();
        }
      }
    }
    Map<String, Object> snapshot = task.json();
    snapshot.put("task_id", task.id);
    snapshot.put("status", task.state.equals("completed") ? "succeeded" : task.state);
    if (!task.error.isEmpty()) snapshot.put("message", task.error);
    c.json(200, snapshot);
  }

  static final Map<String, byte[]> OUTPUTS = new ConcurrentHashMap<>(); // "<task id>/<n>" → bytes

  static String outputUrl(Task task, int n, byte[] bytes) {
    OUTPUTS.put(task.id + "/" + n, bytes);
    return "https://studio.example/api/task-result/" + task.id + "/" + n;
  }

  /** n (1–4) PNGs of the requested size ("WxH", at most 2048 a side), filled with a colour derived from the prompt; each one is an asset of the account (assetUrl). */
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
      java.awt.Graphics2D g = image.createGraphics();
      g.setColor(new Color(rgb));
      g.fillRect(0, 0, w, h);
      g.dispose();
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      javax.imageio.ImageIO.write(image, "png", png);
      urls.add(assetUrl(task, png.toByteArray()));
    }
    return new LinkedHashMap<>(Map.of("urls", urls, "width", w, "height", h));
  }

  /**
   * The stand-in video: an MP4 (Debian's ffmpeg encodes it) of the requested pixel size and duration, filled with a
   * colour derived from the prompt.
   */
  private static Map<String, Object> video(Task task) throws Exception {
    String prompt = String.valueOf(task.payload.getOrDefault("prompt", "")).trim();
    if (prompt.isEmpty()) throw new Call.Fail(400, "提示词不能为空");
    String size = String.valueOf(task.payload.getOrDefault("size", "1280x720"));
    if (!size.matches("\\d{2,4}x\\d{2,4}")) throw new Call.Fail(400, "尺寸无效");
    int seconds = Math.max(1, Math.min(30, parseInt(String.valueOf(task.payload.getOrDefault("duration_seconds", "5")), 5)));
    int rgb = Color.HSBtoRGB((prompt.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f) & 0xffffff;
    // H.264 wants even sides: 853x480 is encoded as 852x480.
    int w = Integer.parseInt(size.split("x")[0]) & ~1, h = Integer.parseInt(size.split("x")[1]) & ~1;
    Path file = Files.createTempFile("stand-in-video", ".mp4");
    try {
      Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
          "-i", String.format("color=c=0x%06x:s=%dx%d:d=%d:r=5", rgb, w, h, seconds),
          "-c:v", "libx264", "-pix_fmt", "yuv420p", "-movflags", "+faststart", file.toString())
          .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      if (ffmpeg.waitFor() != 0) throw new IllegalStateException("ffmpeg failed for " + size);
      return new LinkedHashMap<>(Map.of("video_url", outputUrl(task, 0, Files.readAllBytes(file))));
    } finally {
      Files.delete(file);
    }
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

  // ---- image assets ----

  /** One image output, kept as an asset of the account under its own id. */
  static final class Asset {
    final String id = "gen_" + Accounts.randomHex(16);
    final long createdAt = System.currentTimeMillis();
    final String phone, taskId;
    final byte[] bytes;
    boolean deleted;

    Asset(Task task, byte[] bytes) {
      phone = task.phone;
      taskId = task.id;
      this.bytes = bytes;
    }

    String url() { return "https://studio.example/api/image-cache/" + id; }
  }

  static final List<Asset> ASSETS = new ArrayList<>(); // oldest first

  /** Stores an image output as a new asset of the task's account; its URL names the asset. */
  static synchronized String assetUrl(Task task, byte[] png) {
    Asset asset = new Asset(task, png);
    ASSETS.add(asset);
    return asset.url();
  }

  static synchronized Asset asset(String phone, String id) {
    for (Asset a : ASSETS) if (a.phone.equals(phone) && a.id.equals(id)) return a;
    return null;
  }

  /** The asset's PNG, to the account that owns it (Bearer). */
  private static void asset(Call c) throws Exception {
    String phone = Accounts.requireBearer(c);
    if (phone == null) return;
    Asset asset = asset(phone, c.group(1));
    if (asset == null) throw new Call.Fail(404, "资产不存在");
    c.bytes(200, "image/png", asset.bytes);
  }

  /** ?page=: the account's assets not deleted, newest first, 20 a page: {assets: [{id, url, taskId, createdAt}], page, hasMore}. */
  private static void assets(Call c) throws Exception {
    String phone = Accounts.requireSession(c);
    if (phone == null) return;
    List<Object> all = new ArrayList<>();
    synchronized (Tasks.class) {
      for (int i = ASSETS.size() - 1; i >= 0; i--) {
        Asset a = ASSETS.get(i);
        if (a.phone.equals(phone) && !a.deleted) all.add(Map.of("id", a.id, "url", a.url(), "taskId", a.taskId, "createdAt", a.createdAt));
      }
    }
    c.json(200, pageOf("assets", all, parseInt(c.param("page"), 1), 20));
  }

  /** Deletes the asset from the account's list for good (it stays readable by its URL, as the task's result). */
  private static void deleteAsset(Call c) throws Exception {
    String phone = Accounts.requireSession(c);
    if (phone == null) return;
    Asset asset = asset(phone, c.group(1));
    if (asset == null) throw new Call.Fail(404, "资产不存在");
    asset.deleted = true;
    c.json(200, Map.of("id", asset.id, "deleted", true));
  }

  /** The web studio's view (Bearer): ?id=web:<task id or request id> the task object, else ?page= of all tasks. */
  private static void nativeTasks(Call c) throws Exception {
    String phone = Accounts.requireBearer(c);
    if (phone == null) return;
    String id = c.param("id");
    if (id != null) {
      Task task = id.startsWith("web:") ? find(phone, id.substring(4)) : null;
      if (task == null) throw new Call.Fail(404, "任务不存在");
      c.json(200, task.json());
      return;
    }
    List<Object> all = new ArrayList<>();
    for (Task t : of(phone)) all.add(t.json());
    c.json(200, pageOf("tasks", all, parseInt(c.param("page"), 1), 20));
  }

  /** Page n (from 1) of the items under key, with page and hasMore. */
  static Map<String, Object> pageOf(String key, List<Object> all, int page, int limit) {
    page = Math.max(1, page);
    int from = Math.min(all.size(), (page - 1) * limit);
    return Map.of(key, all.subList(from, Math.min(all.size(), from + limit)), "page", page, "hasMore", page * limit < all.size());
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
    List<Object> all = new ArrayList<>();
    for (Task t : of(phone)) if (feature == null || feature.equals(t.feature)) all.add(t.json());
    c.json(200, pageOf("tasks", all, page, limit));
  }

  static int parseInt(String s, int fallback) {
    try {
      return s == null ? fallback : Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }
}
