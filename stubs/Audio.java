// Stand-in backend area, for local runs and tests only: voice studio, music workshop and music generation.
// Speech is a sine tone whose length follows the text; a transcription reports what it received; upload jobs
// are kept per account, accepted as processing and found completed when the list is next read. Music
// generations are kept per account and finish at once; their result is a tone whose length follows the
// lyrics (or the style prompt) and whose pitch follows the prompt.

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Audio {
  static final String WEB = "studio.example";
  static final int PRICE = 50, RATE = 16000;
  static final List<Map<String, Object>> MODELS = List.of(
      option("tts-standard", "标准配音", "tts"), option("tts-bright", "明亮配音", "tts"), option("stt-general", "通用转写", "stt"));
  static final List<Map<String, Object>> VOICES = List.of(option("clear", "清亮女声", null), option("calm", "沉稳男声", null));

  static final class Job {
    final String id, mode, requestId;
    final byte[] audio;
    final long createdAt = System.currentTimeMillis();
    String status = "processing";
    int charged, refunded;

    Job(String id, String mode, String requestId, byte[] audio) {
      this.id = id;
      this.mode = mode;
      this.requestId = requestId;
      this.audio = audio;
      charged = mode.equals("enhanced") ? PRICE : 0;
    }

    synchronized Map<String, Object> row() {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("jobId", id);
      m.put("mode", mode);
      m.put("status", status);
      m.put("stage", status.equals("processing") ? "排队处理" : status.equals("completed") ? "已完成" : "已停止");
      m.put("progress", status.equals("completed") ? 100 : 0);
      m.put("charged", charged);
      m.put("price", mode.equals("enhanced") ? PRICE : 0);
      m.put("refunded", refunded);
      m.put("canCancel", status.equals("processing"));
      m.put("canRecover", status.equals("cancelled") || status.equals("failed"));
      m.put("clientRequestId", requestId);
      m.put("clientRequestIds", List.of(requestId));
      m.put("bytes", audio.length);
      m.put("createdAt", createdAt);
      return m;
    }
  }

  private static final Map<String, Map<String, Job>> JOBS = new ConcurrentHashMap<>(); // phone → jobId → job, oldest first
  private static final Map<String, Map<String, Map<String, Object>>> GENERATIONS = new ConcurrentHashMap<>(); // phone → id → record
  static final String STUDIO = "/apk/client/studio";

  static void register() {
    StandIn.route("GET", WEB, "/api/voice-studio/catalog", c -> {
      if (Accounts.requireBearer(c) != null) c.json(200, Map.of("models", MODELS, "voices", VOICES));
    });
    StandIn.route("POST", WEB, "/api/voice-studio/speech", Audio::speech);
    StandIn.route("POST", WEB, "/api/voice-studio/transcriptions", Audio::transcribe);
    StandIn.route("GET", WEB, "/api/music-workshop/status", c -> {
      if (Accounts.requireBearer(c) != null) c.json(200, Map.of("price", PRICE, "online", true));
    });
    StandIn.route("GET", WEB, "/api/music-workshop/jobs", Audio::listJobs);
    StandIn.route("POST", WEB, "/api/music-workshop/jobs", Audio::submitJob);
    StandIn.route("GET", WEB, "/api/music-workshop/jobs/(upload_[a-f0-9]{32})/result", Audio::jobResult);
    StandIn.route("POST", WEB, "/api/music-workshop/jobs/(upload_[a-f0-9]{32})/(cancel|recover)", Audio::jobAction);
    StandIn.route("GET", Accounts.HOST, STUDIO + "/audio-models", c -> {
      if (Accounts.requireSession(c) != null) c.json(200, library());
    });
    StandIn.route("POST", Accounts.HOST, STUDIO + "/audio-generations", Audio::generate);
    StandIn.route("GET", Accounts.HOST, STUDIO + "/audio-generations/(audio_[a-f0-9]{32})", c -> {
      String phone = Accounts.requireSession(c);
      if (phone != null) c.json(200, generation(phone, c.group(1)));
    });
    StandIn.route("GET", Accounts.HOST, STUDIO + "/audio-generation/result", c -> {
      String phone = Accounts.requireSession(c);
      if (phone == null) return;
      Map<String, Object> g = generation(phone, c.param("id") == null ? "" : c.param("id"));
      String text = ((String) g.get("lyrics")).isBlank() ? (String) g.get("prompt") : (String) g.get("lyrics");
      // Half a second a character, 5 s to 4 min.
      double seconds = Math.min(240, Math.max(5, text.codePointCount(0, text.length()) * 0.5));
      c.bytes(200, "audio/wav", wav(seconds, 200 + Math.floorMod(((String) g.get("prompt")).hashCode(), 400)));
    });
  }

  // ---- voice studio ----

  private static void speech(Call c) throws Exception {
    if (Accounts.requireBearer(c) == null) return;
    Map<String, Object> in = c.json();
    String text = in.get("input") instanceof String ? (String) in.get("input") : "";
    if (text.trim().isEmpty() || text.length() > 4096) throw new Call.Fail(400, "朗读文本为1—4096字符");
    int voice = indexOf(VOICES, in.get("voice"));
    if (!isModel(in.get("model"), "tts") || voice < 0) throw new Call.Fail(400, "请选择目录中的配音模型与音色");
    double speed = in.get("speed") instanceof Number ? ((Number) in.get("speed")).doubleValue() : 1;
    if (!(speed >= 0.25 && speed <= 4)) throw new Call.Fail(400, "语速须为0.25—4");
    if (in.get("response_format") != null && !"wav".equals(in.get("response_format"))) throw new Call.Fail(400, "仅支持 wav");
    // About five characters a second at normal speed, at least half a second, at most ten minutes.
    double seconds = Math.min(600, Math.max(0.5, text.codePointCount(0, text.length()) * 0.2 / speed));
    c.bytes(200, "audio/wav", wav(seconds, 220 + 110 * voice));
  }

  private static void transcribe(Call c) throws Exception {
    if (Accounts.requireBearer(c) == null) return;
    Map<String, byte[]> parts = multipart(c);
    String model = parts.containsKey("model") ? new String(parts.get("model"), StandardCharsets.UTF_8) : "";
    byte[] file = parts.get("file");
    if (!isModel(model, "stt")) throw new Call.Fail(400, "请选择目录中的转写模型");
    if (file == null || file.length == 0) throw new Call.Fail(400, "请上传音频文件");
    double seconds = wavSeconds(file);
    String text = "（示例转写）模型 " + model + " 收到音频 " + file.length + " 字节"
        + (seconds >= 0 ? String.format("，WAV 时长 %.1f 秒", seconds) : "") + "。";
    c.json(200, Map.of("text", text, "model", model, "bytes", file.length));
  }

  /** The named parts of a multipart/form-data body. */
  private static Map<String, byte[]> multipart(Call c) {
    String type = c.header("Content-Type") == null ? "" : c.header("Content-Type");
    Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
    if (!type.startsWith("multipart/form-data") || !b.find()) throw new Call.Fail(400, "需要 multipart/form-data");
    byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
    Map<String, byte[]> parts = new LinkedHashMap<>();
    int at = indexOf(c.body, delimiter, 0);
    while (at >= 0) {
      int start = at + delimiter.length;
      if (start + 1 < c.body.length && c.body[start] == '-' && c.body[start + 1] == '-') break;
      int next = indexOf(c.body, delimiter, start);
      if (next < 0) throw new Call.Fail(400, "multipart 内容不完整");
      int headEnd = indexOf(c.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      if (headEnd < 0 || headEnd > next) throw new Call.Fail(400, "multipart 内容不完整");
      String head = new String(c.body, start, headEnd - start, StandardCharsets.UTF_8);
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
      if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(c.body, headEnd + 4, Math.max(headEnd + 4, next - 2))); // drops the CRLF before the delimiter
      at = next;
    }
    return parts;
  }

  // ---- music workshop ----

  private static Map<String, Job> jobsOf(String phone) {
    return JOBS.computeIfAbsent(phone, p -> new LinkedHashMap<>());
  }

  private static void listJobs(Call c) throws Exception {
    String phone = Accounts.requireBearer(c);
    if (phone == null) return;
    Map<String, Job> jobs = jobsOf(phone);
    List<Object> rows = new ArrayList<>();
    synchronized (jobs) {
      for (Job j : jobs.values()) {
        synchronized (j) {
          // The work a job stands for is done by the time its list is read again.
          if (j.status.equals("processing")) j.status = "completed";
        }
        rows.add(0, j.row());
      }
    }
    c.json(200, Map.of("rows", rows));
  }

  private static void submitJob(Call c) throws Exception {
    String phone = Accounts.requireBearer(c);
    if (phone == null) return;
    String requestId = c.header("X-Request-Id") == null ? "" : c.header("X-Request-Id");
    String mode = c.header("X-Upload-Mode") == null ? "" : c.header("X-Upload-Mode");
    if (!requestId.matches("[-a-zA-Z0-9]{8,100}")) throw new Call.Fail(400, "上传编号无效");
    if (!mode.matches("ordinary|enhanced")) throw new Call.Fail(400, "上传方式无效");
    if (c.body.length == 0) throw new Call.Fail(400, "音频内容为空");
    if (c.body.length > 50 * 1024 * 1024) throw new Call.Fail(413, "音频超过50MB");
    Map<String, Job> jobs = jobsOf(phone);
    Map<String, Object> out;
    synchronized (jobs) {
      Job job = null;
      for (Job j : jobs.values()) if (j.requestId.equals(requestId)) job = j;
      boolean reused = job != null;
      if (reused && (!job.mode.equals(mode) || !Arrays.equals(job.audio, c.body))) throw new Call.Fail(409, "同一上传编号须使用原方式和原文件");
      if (!reused) {
        job = new Job("upload_" + Accounts.randomHex(16), mode, requestId, c.body);
        jobs.put(job.id, job);
      }
      out = job.row();
      out.put("reused", reused);
    }
    c.json(200, out);
  }

  private static Job job(Call c, String phone) {
    Map<String, Job> jobs = jobsOf(phone);
    synchronized (jobs) {
      Job j = jobs.get(c.group(1));
      if (j == null) throw new Call.Fail(404, "上传任务不存在");
      return j;
    }
  }

  private static void jobResult(Call c) throws Exception {
    String phone = Accounts.requireBearer(c);
    if (phone == null) return;
    Job j = job(c, phone);
    synchronized (j) {
      if (!j.mode.equals("enhanced") || !j.status.equals("completed")) throw new Call.Fail(409, "此任务没有可读取的处理结果");
    }
    c.bytes(200, audioType(j.audio), j.audio);
  }

  private static void jobAction(Call c) throws Exception {
    String phone = Accounts.requireBearer(c);
    if (phone == null) return;
    Job j = job(c, phone);
    Map<String, Object> row;
    synchronized (j) {
      Map<String, Object> flags = j.row();
      if (c.group(2).equals("cancel")) {
        if (!Boolean.TRUE.equals(flags.get("canCancel"))) throw new Call.Fail(409, "此任务当前不能取消");
        j.status = "cancelled";
        j.refunded = j.charged;
      } else {
        if (!Boolean.TRUE.equals(flags.get("canRecover"))) throw new Call.Fail(409, "此任务当前不能重新读取");
        j.status = "processing";
        j.refunded = 0;
      }
      row = j.row();
    }
    c.json(200, row);
  }

  // ---- music generation ----

  private static void generate(Call c) throws Exception {
    String phone = Accounts.requireSession(c);
    if (phone == null) return;
    Map<String, Object> in = c.json();
    Object model = in.get("model");
    if (((List<?>) library().get("models")).stream().noneMatch(m -> ((Map<?, ?>) m).get("id").equals(model))) throw new Call.Fail(400, "请选择可用的音乐模型");
    String prompt = in.get("prompt") instanceof String ? ((String) in.get("prompt")).trim() : "";
    String lyrics = in.get("lyrics") instanceof String ? ((String) in.get("lyrics")).trim() : "";
    boolean instrumental = Boolean.TRUE.equals(in.get("instrumental"));
    if (prompt.isEmpty() && lyrics.isEmpty()) throw new Call.Fail(400, "请填写音乐描述或歌词");
    if (prompt.length() > 1000 || lyrics.length() > 5000) throw new Call.Fail(400, "描述或歌词过长");
    int references = 0;
    if (in.get("audioRefs") instanceof List) {
      for (Object o : (List<?>) in.get("audioRefs")) {
        Map<?, ?> ref = o instanceof Map ? (Map<?, ?>) o : Map.of();
        Matcher m = Pattern.compile("data:audio/(wav|mpeg|mp3|pcm|ogg);base64,(.+)").matcher(String.valueOf(ref.get("data")));
        double duration = ref.get("duration") instanceof Number ? ((Number) ref.get("duration")).doubleValue() : 0;
        if (!m.matches() || Base64.getDecoder().decode(m.group(2)).length == 0 || !(duration > 0 && duration <= 30)) throw new Call.Fail(400, "参考音频无效");
        references++;
      }
    }
    Map<String, Object> g = new LinkedHashMap<>();
    g.put("id", "audio_" + Accounts.randomHex(16));
    g.put("status", "completed");
    g.put("model", model);
    g.put("prompt", prompt);
    g.put("lyrics", instrumental ? "" : lyrics);
    g.put("instrumental", instrumental);
    g.put("references", references);
    g.put("createdAt", System.currentTimeMillis());
    GENERATIONS.computeIfAbsent(phone, p -> new ConcurrentHashMap<>()).put((String) g.get("id"), g);
    c.json(200, g);
  }

  private static Map<String, Object> generation(String phone, String id) {
    Map<String, Object> g = GENERATIONS.getOrDefault(phone, Map.of()).get(id);
    if (g == null) throw new Call.Fail(404, "音乐任务不存在");
    return g;
  }

  /** The /audio-models answer: the models and a small plain style library. */
  static Map<String, Object> library() {
    Map<String, Object> lib = new LinkedHashMap<>();
    lib.put("models", List.of(
        Map.of("id", "v6", "name", "V6 · 标准版", "audioVocalGenders", List.of("auto", "m", "f")),
        Map.of("id", "v6-mini", "name", "V6 Mini · 快速版", "audioVocalGenders", List.of("f"))));
    Map<String, Object> groups = new LinkedHashMap<>();
    groups.put("genre", List.of(tag("pop", "流行", "pop", "流行"), tag("rock", "摇滚", "rock", "流行"),
        tag("folk", "民谣", "folk", "传统"), tag("chinese-style", "国风", "chinese traditional", "传统"),
        tag("electronic", "电子", "electronic", "电子")));
    groups.put("mood", List.of(tag("happy", "欢快", "upbeat", "明亮"), tag("calm", "平静", "calm", "柔和"),
        tag("sad", "伤感", "melancholic", "柔和"), tag("epic", "激昂", "epic", "明亮")));
    groups.put("instrument", List.of(tag("piano", "钢琴", "piano", "键盘"), tag("guitar", "木吉他", "acoustic guitar", "弦乐"),
        tag("strings", "弦乐", "strings", "弦乐"), tag("guzheng", "古筝", "guzheng", "民乐"), tag("drums", "鼓", "drums", "打击乐")));
    groups.put("vocal", List.of(tag("male-vocal", "男声", "Male vocal", "声线"), tag("female-vocal", "女声", "Female vocal", "声线"),
        tag("male-and-female-duet", "男女对唱", "Male and female duet", "声线"), tag("high-pitched-vocal", "高亢", "high-pitched vocal", "音色"),
        tag("deep-vocal", "低沉", "deep vocal", "音色"), tag("choir", "合唱", "choir", "音色")));
    groups.put("tempo", List.of(tag("slow-tempo", "慢速", "slow tempo", "速度"), tag("medium-tempo", "中速", "medium tempo", "速度"),
        tag("fast-tempo", "快速", "fast tempo", "速度"), tag("accelerando", "渐快", "accelerando", "变化"), tag("ritardando", "渐慢", "ritardando", "变化")));
    lib.put("groups", groups);
    Map<String, Object> common = new LinkedHashMap<>(), families = new LinkedHashMap<>();
    for (Map.Entry<String, Object> g : groups.entrySet()) {
      List<String> first = new ArrayList<>();
      Map<String, List<String>> byFamily = new LinkedHashMap<>();
      for (Object o : (List<?>) g.getValue()) {
        Map<?, ?> t = (Map<?, ?>) o;
        if (first.size() < 3) first.add((String) t.get("id"));
        byFamily.computeIfAbsent((String) t.get("family"), f -> new ArrayList<>()).add((String) t.get("id"));
      }
      common.put(g.getKey(), first);
      families.put(g.getKey(), byFamily);
    }
    lib.put("common", common);
    lib.put("families", families);
    lib.put("languages", List.of(language("auto", "自动", "通用", ""), language("zh", "普通话", "汉语", "Mandarin Chinese vocals"),
        language("yue", "粤语", "汉语方言", "Cantonese vocals"), language("en", "英语", "外语", "English vocals")));
    lib.put("templates", List.of(
        template("city-folk", "城市民谣", "folk, acoustic guitar, warm, male vocal", false, "m", "木吉他与温暖男声，适合叙事"),
        template("guofeng", "国风纯音乐", "chinese traditional, guzheng, calm", true, "auto", "古筝与平静氛围，无人声"),
        template("pop-duet", "流行对唱", "pop, romantic, male and female duet", false, "auto", "男女对唱的抒情流行")));
    return lib;
  }

  private static Map<String, Object> tag(String id, String label, String value, String family) {
    return Map.of("id", id, "label", label, "value", value, "family", family);
  }

  private static Map<String, Object> language(String id, String label, String family, String prompt) {
    return Map.of("id", id, "label", label, "family", family, "prompt", prompt);
  }

  private static Map<String, Object> template(String id, String label, String prompt, boolean instrumental, String gender, String description) {
    return Map.of("id", id, "label", label, "prompt", prompt, "instrumental", instrumental, "gender", gender, "description", description);
  }

  // ---- audio helpers ----

  /** A mono 16-bit PCM WAV of a sine tone. */
  static byte[] wav(double seconds, double hertz) {
    int samples = (int) Math.round(seconds * RATE);
    ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
    b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
    b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
    for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * hertz * i / RATE) * 8000));
    return b.array();
  }

  /** The length in seconds of a PCM WAV (from its fmt and data chunks), or -1 if it is not one. */
  static double wavSeconds(byte[] data) {
    if (data.length < 12 || !new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
        || !new String(data, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) return -1;
    ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    int byteRate = 0;
    for (int at = 12; at + 8 <= data.length; ) {
      String id = new String(data, at, 4, StandardCharsets.US_ASCII);
      int size = b.getInt(at + 4);
      if (id.equals("fmt ") && at + 16 <= data.length) byteRate = b.getInt(at + 16);
      if (id.equals("data")) return byteRate > 0 ? (double) Math.min(size, data.length - at - 8) / byteRate : -1;
      if (size < 0) return -1;
      at += 8 + size + (size & 1);
    }
    return -1;
  }

  /** An audio/* type from the file's leading bytes. */
  static String audioType(byte[] d) {
    String head = new String(d, 0, Math.min(4, d.length), StandardCharsets.ISO_8859_1);
    if (head.equals("RIFF")) return "audio/wav";
    if (head.equals("OggS")) return "audio/ogg";
    if (head.equals("fLaC")) return "audio/flac";
    return "audio/mpeg";
  }

  private static int indexOf(byte[] data, byte[] needle, int from) {
    outer:
    for (int i = Math.max(0, from); i + needle.length <= data.length; i++) {
      for (int k = 0; k < needle.length; k++) if (data[i + k] != needle[k]) continue outer;
      return i;
    }
    return -1;
  }

  private static int indexOf(List<Map<String, Object>> options, Object id) {
    for (int i = 0; i < options.size(); i++) if (options.get(i).get("id").equals(id)) return i;
    return -1;
  }

  private static boolean isModel(Object id, String kind) {
    int i = indexOf(MODELS, id);
    return i >= 0 && MODELS.get(i).get("kind").equals(kind);
  }

  private static Map<String, Object> option(String id, String name, String kind) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", id);
    m.put("name", name);
    if (kind != null) m.put("kind", kind);
    return m;
  }
}
