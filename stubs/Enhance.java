// Stand-in backend area, for local runs and tests only: video enhancement on studio.example. Models with their
// prices, staged uploads (POST /api/media/stage), submissions keyed by clientRequestId and the task rows. Nothing
// here can enhance a video, so a submission completes at once and its result file is the staged source itself.
// Staged sources and results are served without auth (the app plays and downloads them without headers).

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Enhance {
  static final String HOST = "studio.example", MEDIA = "https://studio.example/media/";
  static final long STAGE_MS = 2L * 3600 * 1000;
  static final int MAX_BYTES = 80 * 1024 * 1024;

  private record Staged(String phone, String contentType, byte[] data, long expiresAt) {}

  private static final List<Map<String, Object>> MODELS = List.of(
      model("enhance-standard", "通用超分", 0.05, List.of("720P", "1080P", "2K", "4K"), "1080P",
          Map.of("1080p", Map.of("60", cost(0.2))), Map.of("4k", cost(0.5))),
      model("enhance-portrait", "人像修复", 0.08, List.of("720P", "1080P", "4K"), "720P", Map.of(), Map.of()));
  private static final Map<String, Staged> STAGED = new ConcurrentHashMap<>(); // 32-hex id → upload
  private static final Map<String, Staged> RESULTS = new ConcurrentHashMap<>(); // taskId → its output
  private static final Map<String, List<Map<String, Object>>> ROWS = new ConcurrentHashMap<>(); // phone → rows, oldest first

  static void register() {
    StandIn.route("GET", HOST, "/api/video-enhancement-models", c -> {
      if (Accounts.requireBearer(c) != null) c.json(200, Map.of("models", MODELS));
    });
    StandIn.route("POST", HOST, "/api/media/stage", Enhance::stage);
    StandIn.route("POST", HOST, "/api/video-enhancement-submissions", Enhance::submit);
    StandIn.route("GET", HOST, "/api/video-enhancement-tasks", Enhance::tasks);
    StandIn.route("GET", HOST, "/media/staged/([0-9a-f]{32})", c -> serve(c, STAGED.get(c.group(1))));
    StandIn.route("GET", HOST, "/media/enhanced/(enh_[0-9a-f]{32})\\.mp4", c -> serve(c, RESULTS.get(c.group(1))));
  }

  private static Map<String, Object> model(String id, String name, double customerCost, List<String> resolutions,
      String defaultResolution, Map<String, Object> frameRatePricing, Map<String, Object> resolutionPricing) {
    Map<String, Object> enhancement = new LinkedHashMap<>();
    enhancement.put("fps", List.of("30", "60", "120"));
    enhancement.put("defaultFps", "30");
    enhancement.put("versions", List.of("standard", "professional"));
    enhancement.put("defaultVersion", "standard");
    enhancement.put("scenes", List.of("general", "portrait", "landscape", "animation"));
    enhancement.put("defaultScene", "general");
    enhancement.put("styles", List.of("natural", "vivid", "film"));
    enhancement.put("defaultStyle", "natural");
    Map<String, Object> config = new LinkedHashMap<>();
    config.put("resolutions", resolutions);
    config.put("defaultResolution", defaultResolution);
    config.put("enhancement", enhancement);
    config.put("frameRatePricing", frameRatePricing);
    config.put("resolutionPricing", resolutionPricing);
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", id);
    m.put("name", name);
    m.put("customerCost", customerCost);
    m.put("config", config);
    return m;
  }

  private static Map<String, Object> cost(double perSecond) { return Map.of("customerCost", perSecond); }

  private static void stage(Call c) throws Exception {
    String phone = Accounts.requireBearer(c);
    if (phone == null) return;
    String type = c.header("Content-Type") == null ? "" : c.header("Content-Type").trim().toLowerCase();
    if (!"video-enhancement".equals(c.header("X-Media-Purpose"))) throw new Call.Fail(400, "不支持的上传用途");
    if (!type.startsWith("video/")) throw new Call.Fail(415, "请上传视频文件");
    if (c.body.length == 0) throw new Call.Fail(400, "视频内容为空");
    if (c.body.length > MAX_BYTES) throw new Call.Fail(413, "视频文件超过80MB");
    String id = Accounts.randomHex(16);
    long expiresAt = System.currentTimeMillis() + STAGE_MS;
    STAGED.put(id, new Staged(phone, type, c.body, expiresAt));
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("url", MEDIA + "staged/" + id);
    out.put("expiresAt", expiresAt);
    c.json(200, out);
  }

  @SuppressWarnings("unchecked")
  private static void submit(Call c) throws Exception {
    String phone = Accounts.requireBearer(c);
    if (phone == null) return;
    Map<String, Object> in = c.json();
    String requestId = str(in, "clientRequestId");
    if (!requestId.matches("[A-Za-z0-9_-]{8,128}")) throw new Call.Fail(400, "请求编号无效");
    Map<String, Object> model = null;
    for (Map<String, Object> m : MODELS) if (m.get("id").equals(in.get("model"))) model = m;
    if (model == null) throw new Call.Fail(400, "超分模型不存在");
    Map<String, Object> config = (Map<String, Object>) model.get("config");
    Map<String, Object> enhancement = (Map<String, Object>) config.get("enhancement");
    oneOf(in, "resolution", config.get("resolutions"), "输出清晰度无效");
    oneOf(in, "fps", enhancement.get("fps"), "输出帧率无效");
    oneOf(in, "tool_version", enhancement.get("versions"), "增强版本无效");
    oneOf(in, "scene", enhancement.get("scenes"), "视频场景无效");
    oneOf(in, "enhance_style", enhancement.get("styles"), "增强风格无效");
    String videoUrl = str(in, "video_url");
    Staged source = videoUrl.matches(MEDIA.replace(".", "\\.") + "staged/[0-9a-f]{32}")
        ? STAGED.get(videoUrl.substring(videoUrl.lastIndexOf('/') + 1)) : null;
    if (source == null || !source.phone.equals(phone)) throw new Call.Fail(400, "原片地址无效，请重新上传");
    if (source.expiresAt < System.currentTimeMillis()) throw new Call.Fail(400, "原片上传已过期，请重新上传");
    List<Map<String, Object>> rows = ROWS.computeIfAbsent(phone, p -> new ArrayList<>());
    synchronized (rows) { // the same clientRequestId answers the task it already made
      for (Map<String, Object> row : rows) {
        if (row.get("clientRequestId").equals(requestId)) {
          Map<String, Object> out = new LinkedHashMap<>(row);
          out.put("reused", true);
          c.json(200, out);
          return;
        }
      }
      String taskId = "enh_" + Accounts.randomHex(16);
      long now = System.currentTimeMillis();
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("clientRequestId", requestId);
      row.put("taskId", taskId);
      row.put("status", "completed");
      row.put("model", model.get("id"));
      row.put("modelName", model.get("name"));
      for (String key : new String[] {"resolution", "fps", "tool_version", "scene", "enhance_style"}) row.put(key, in.get(key));
      row.put("sourceUrl", videoUrl);
      row.put("resultUrls", List.of(MEDIA + "enhanced/" + taskId + ".mp4"));
      row.put("createdAt", now);
      row.put("completedAt", now);
      RESULTS.put(taskId, source);
      rows.add(row);
      Map<String, Object> out = new LinkedHashMap<>(row);
      out.put("reused", false);
      c.json(200, out);
    }
  }

  private static void tasks(Call c) throws Exception {
    String phone = Accounts.requireBearer(c);
    if (phone == null) return;
    String limitParam = c.param("limit"), requestId = c.param("clientRequestId");
    if (limitParam != null && !limitParam.matches("[0-9]{1,3}")) throw new Call.Fail(400, "limit 无效");
    int limit = limitParam == null ? 20 : Math.max(1, Math.min(100, Integer.parseInt(limitParam)));
    List<Map<String, Object>> out = new ArrayList<>();
    List<Map<String, Object>> rows = ROWS.getOrDefault(phone, List.of());
    synchronized (rows) { // newest first
      for (int i = rows.size() - 1; i >= 0 && out.size() < limit; i--) {
        if (requestId == null || requestId.equals(rows.get(i).get("clientRequestId"))) out.add(rows.get(i));
      }
    }
    c.json(200, Map.of("rows", out));
  }

  private static void serve(Call c, Staged file) throws Exception {
    if (file == null) throw new Call.Fail(404, "not_found");
    c.bytesWithRange(file.contentType, file.data);
  }

  private static void oneOf(Map<String, Object> in, String key, Object allowed, String error) {
    if (!(in.get(key) instanceof String) || !((List<?>) allowed).contains(in.get(key))) throw new Call.Fail(400, error);
  }

  private static String str(Map<String, Object> in, String key) {
    return in.get(key) instanceof String ? (String) in.get(key) : "";
  }
}
