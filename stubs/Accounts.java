// Stand-in backend for the app, for local runs and tests only: accounts, login sessions, the profile,
// and the studio.example bearer (native-web-session). All state is in memory.

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Accounts {
  static final String HOST = "studio-backend.example";
  static final long MONTH_MS = 30L * 24 * 3600 * 1000, BEARER_MS = 30L * 60 * 1000;

  static final class Account {
    final String phone, passwordHash;
    String nickname, avatarId = "ip-01", avatarUrl = "";
    long nextNameChangeAt;

    Account(String phone, String passwordHash) {
      this.phone = phone;
      this.passwordHash = passwordHash;
      nickname = "用户" + phone.substring(phone.length() - 4);
    }

    synchronized Map<String, Object> view() {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("nickname", nickname);
      m.put("avatarId", avatarId);
      m.put("avatarUrl", avatarUrl);
      m.put("canChangeDisplayName", nextNameChangeAt <= System.currentTimeMillis());
      m.put("nextNameChangeAt", nextNameChangeAt);
      return m;
    }
  }

  private record Bearer(String phone, long expiresAt) {}

  private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>(); // phone → account
  private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>(); // X-Yunshu-Session → phone
  private static final Map<String, Bearer> BEARERS = new ConcurrentHashMap<>(); // 64-hex bearer → phone
  private static final SecureRandom RANDOM = new SecureRandom();

  static void register() {
    StandIn.route("POST", HOST, "/apk/client/auth/register", Accounts::signUp);
    StandIn.route("POST", HOST, "/apk/client/auth/login", Accounts::login);
    StandIn.route("GET", HOST, "/apk/client/auth/me", c -> {
      String phone = requireSession(c);
      if (phone != null) c.json(200, Map.of("account", ACCOUNTS.get(phone).view()));
    });
    StandIn.route("PATCH", HOST, "/apk/client/auth/profile", Accounts::profile);
    StandIn.route("POST", HOST, "/apk/client/studio/native-web-session", Accounts::webSession);
  }

  // ---- helpers for other areas ----

  /** The phone behind X-Yunshu-Session, or null. */
  static String phoneForSession(Call c) {
    String token = c.header("X-Yunshu-Session");
    return token == null ? null : SESSIONS.get(token.trim());
  }

  /** Like phoneForSession, but answers 401 {error:"登录已过期"} when there is none. */
  static String requireSession(Call c) throws Exception {
    String phone = phoneForSession(c);
    if (phone == null) c.json(401, Map.of("error", "登录已过期"));
    return phone;
  }

  /** The phone behind "Authorization: Bearer <64hex>" from native-web-session, or null if unknown/expired. */
  static String phoneForBearer(Call c) {
    String auth = c.header("Authorization");
    if (auth == null || !auth.matches("Bearer [0-9a-f]{64}")) return null;
    Bearer b = BEARERS.get(auth.substring(7));
    return b == null || b.expiresAt < System.currentTimeMillis() ? null : b.phone;
  }

  /** Like phoneForBearer, but answers 401 {error:"unauthorized"} when there is none. */
  static String requireBearer(Call c) throws Exception {
    String phone = phoneForBearer(c);
    if (phone == null) c.json(401, Map.of("error", "unauthorized"));
    return phone;
  }

  static String sha256Hex(String s) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
  }

  static String randomHex(int bytes) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    return HexFormat.of().formatHex(b);
  }

  // ---- routes ----

  private static void signUp(Call c) throws Exception {
    Map<String, Object> in = c.json();
    String phone = str(in.get("phone")), hash = str(in.get("passwordHash"));
    if (!phone.matches("[0-9]{11}")) throw new Call.Fail(400, "手机号需为11位数字");
    if (!hash.matches("[0-9a-fA-F]{64}")) throw new Call.Fail(400, "密码格式不正确");
    Account a = new Account(phone, hash.toLowerCase());
    if (ACCOUNTS.putIfAbsent(phone, a) != null) throw new Call.Fail(409, "该手机号已注册");
    signedIn(c, a);
  }

  private static void login(Call c) throws Exception {
    Map<String, Object> in = c.json();
    Account a = ACCOUNTS.get(str(in.get("phone")));
    boolean ok = a != null && a.passwordHash.equalsIgnoreCase(str(in.get("passwordHash")))
        && (in.get("password") == null || a.passwordHash.equals(sha256Hex(str(in.get("password")))));
    if (!ok) throw new Call.Fail(401, "手机号或密码错误");
    signedIn(c, a);
  }

  private static void signedIn(Call c, Account a) throws Exception {
    String token = randomHex(32);
    SESSIONS.put(token, a.phone);
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("sessionToken", token);
    out.put("account", a.view());
    c.json(200, out);
  }

  private static void profile(Call c) throws Exception {
    String phone = requireSession(c);
    if (phone == null) return;
    Map<String, Object> in = c.json();
    Account a = ACCOUNTS.get(phone);
    String name = null, avatar = null;
    if (in.containsKey("displayName")) {
      name = in.get("displayName") instanceof String ? Normalizer.normalize((String) in.get("displayName"), Normalizer.Form.NFKC) : "";
      if (name.codePointCount(0, name.length()) != 5 || !name.codePoints().allMatch(Character::isIdeographic)) {
        throw new Call.Fail(400, "invalid_display_name");
      }
    }
    if (in.containsKey("avatarId")) {
      avatar = str(in.get("avatarId"));
      if (!avatar.matches("ip-(0[1-9]|[12][0-9]|3[0-6])")) throw new Call.Fail(400, "invalid_avatar");
    }
    synchronized (Accounts.class) { // name checks and the change happen as one step
      long now = System.currentTimeMillis();
      if (name != null) {
        for (Account other : ACCOUNTS.values()) {
          if (other != a && name.equals(other.nickname)) throw new Call.Fail(409, "display_name_taken");
        }
        if (a.nextNameChangeAt > now) throw new Call.Fail(429, "display_name_monthly_limit");
      }
      synchronized (a) {
        if (name != null) { a.nickname = name; a.nextNameChangeAt = now + MONTH_MS; }
        if (avatar != null) a.avatarId = avatar;
      }
    }
    c.json(200, Map.of("account", a.view()));
  }

  private static void webSession(Call c) throws Exception {
    String phone = requireSession(c);
    if (phone == null) return;
    String token = randomHex(32);
    long expiresAt = System.currentTimeMillis() + BEARER_MS;
    BEARERS.put(token, new Bearer(phone, expiresAt));
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("token", token);
    out.put("phone", phone);
    out.put("expiresAt", expiresAt);
    c.json(200, out);
  }

  private static String str(Object o) { return o instanceof String ? (String) o : ""; }
}
