// Stand-in backend for the app, for local runs and tests only: one HTTPS server (own JVM) that answers for
// studio-backend.example, studio.example, api.example, textproxy.example and updates.example.
// Core: TLS set-up, a tiny router and the Call wrapper. Each area adds its routes in its own file.

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
  /** A route's work. It replies through the Call; returning without a reply passes to the next match. */
  public interface Handler { void handle(Call c) throws Exception; }

  private record Route(String method, String host, Pattern path, Handler handler) {}

  private static final List<Route> ROUTES = new CopyOnWriteArrayList<>();

  /** method ("GET", … or "*"), host (without port, or "*"), pathRegex matched against the whole path. */
  public static void route(String method, String host, String pathRegex, Handler h) {
    ROUTES.add(new Route(method, host, Pattern.compile(pathRegex), h));
  }

  public static void main(String[] args) throws Exception {
    // The areas, one line each.
    Accounts.register();
    Tasks.register();
    Audio.register();
    Enhance.register();
    References.register();
    Updates.register();

    String addr = System.getProperty("stub.addr", "127.0.0.1");
    char[] pw = "changeit".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
      ks.load(in, pw);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    kmf.init(ks, pw);
    SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
    ctx.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(addr, 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ctx));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", StandIn::dispatch);
    server.start();
    System.out.println("listening on " + addr + ":443");
  }

  private static void dispatch(HttpExchange ex) {
    Call c = null;
    try {
      c = new Call(ex);
      for (Route r : ROUTES) {
        if (!r.method.equals("*") && !r.method.equalsIgnoreCase(c.method)) continue;
        if (!r.host.equals("*") && !r.host.equalsIgnoreCase(c.host)) continue;
        Matcher m = r.path.matcher(c.path);
        if (!m.matches()) continue;
        c.match = m;
        r.handler.handle(c);
        if (c.replied) break;
      }
      if (!c.replied) c.json(404, Map.of("error", "not_found"));
    } catch (Throwable t) {
      if (!(t instanceof Call.Fail)) t.printStackTrace();
      if (c != null && !c.replied) {
        try {
          int status = t instanceof Call.Fail ? ((Call.Fail) t).status : 500;
          c.json(status, Map.of("error", t.getMessage() == null ? t.toString() : t.getMessage()));
        } catch (IOException ignored) {
          // the client is gone
        }
      }
    } finally {
      System.out.println("SAW " + ex.getRequestMethod() + " " + (c == null ? "?" : c.host) + " "
          + ex.getRequestURI().getPath() + " " + (c == null ? 0 : c.status));
      ex.close();
    }
  }
}

/** One request and its reply. */
final class Call {
  /** Thrown by a handler to answer {error: message} with the given status. */
  static final class Fail extends RuntimeException {
    final int status;
    Fail(int status, String error) { super(error); this.status = status; }
  }

  final HttpExchange exchange;
  final String method, host, path;
  final Map<String, String> query = new LinkedHashMap<>();
  final Headers headers;
  final byte[] body;
  Matcher match;
  int status;
  boolean replied;

  Call(HttpExchange ex) throws IOException {
    exchange = ex;
    method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
    headers = ex.getRequestHeaders();
    String h = headers.getFirst("Host") == null ? "" : headers.getFirst("Host").trim().toLowerCase(Locale.ROOT);
    host = h.startsWith("[") ? h.substring(0, h.indexOf(']') + 1) : h.replaceFirst(":\\d*$", "");
    path = ex.getRequestURI().getPath();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        if (pair.isEmpty()) continue;
        int eq = pair.indexOf('=');
        String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
        query.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
      }
    }
    try (InputStream in = ex.getRequestBody()) { // the JDK server already undoes chunked encoding
      body = in.readAllBytes();
    }
  }

  /** First value of a request header, or null. */
  String header(String name) { return headers.getFirst(name); }

  /** A query parameter (URL-decoded), or null. */
  String param(String name) { return query.get(name); }

  /** A capture group of the matched path regex. */
  String group(int i) { return match.group(i); }

  /** The body as a JSON object; an empty body is {}. Anything else answers 400 invalid_json. */
  @SuppressWarnings("unchecked")
  Map<String, Object> json() {
    String text = new String(body, StandardCharsets.UTF_8).trim();
    if (text.isEmpty()) return new LinkedHashMap<>();
    try {
      Object v = Json.parse(text);
      if (v instanceof Map) return (Map<String, Object>) v;
    } catch (IllegalArgumentException ignored) {
      // fall through
    }
    throw new Fail(400, "invalid_json");
  }

  /** Adds a response header (before replying). */
  void setHeader(String name, String value) { exchange.getResponseHeaders().set(name, value); }

  void json(int status, Object value) throws IOException {
    bytes(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
  }

  void bytes(int status, String contentType, byte[] data) throws IOException {
    if (contentType != null) setHeader("Content-Type", contentType);
    this.status = status;
    replied = true;
    boolean empty = data.length == 0 || method.equals("HEAD") || status == 204 || status == 304;
    exchange.sendResponseHeaders(status, empty ? -1 : data.length);
    if (!empty) {
      try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }
  }

  /** 200 with the whole body, or 206 for "Range: bytes=n-" / "bytes=n-m"; 416 when n is past the end. */
  void bytesWithRange(String contentType, byte[] data) throws IOException {
    setHeader("Accept-Ranges", "bytes");
    String range = header("Range");
    Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
    if (m == null || !m.matches()) { bytes(200, contentType, data); return; }
    long start = Long.parseLong(m.group(1));
    long end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
    if (start >= data.length || end < start) {
      setHeader("Content-Range", "bytes */" + data.length);
      bytes(416, null, new byte[0]);
      return;
    }
    setHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
    bytes(206, contentType, java.util.Arrays.copyOfRange(data, (int) start, (int) end + 1));
  }
}
