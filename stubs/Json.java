// Stand-in backend for the app, for local runs and tests only: a tiny JSON reader/writer.
// Objects become LinkedHashMap, arrays ArrayList, numbers Long (integers) or Double.

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
  private final String s;
  private int i;

  private Json(String s) { this.s = s; }

  static Object parse(String text) {
    Json p = new Json(text);
    Object v = p.value();
    p.ws();
    if (p.i != text.length()) throw p.err();
    return v;
  }

  static String write(Object v) {
    StringBuilder b = new StringBuilder();
    write(b, v);
    return b.toString();
  }

  private Object value() {
    ws();
    if (i >= s.length()) throw err();
    char c = s.charAt(i);
    if (c == '{') {
      Map<String, Object> m = new LinkedHashMap<>();
      i++;
      if (peek('}')) return m;
      do { ws(); String k = string(); ws(); expect(':'); m.put(k, value()); ws(); } while (peek(','));
      expect('}');
      return m;
    }
    if (c == '[') {
      List<Object> l = new ArrayList<>();
      i++;
      if (peek(']')) return l;
      do { l.add(value()); ws(); } while (peek(','));
      expect(']');
      return l;
    }
    if (c == '"') return string();
    if (s.startsWith("true", i)) { i += 4; return true; }
    if (s.startsWith("false", i)) { i += 5; return false; }
    if (s.startsWith("null", i)) { i += 4; return null; }
    int start = i;
    while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
    // Only the characters are checked here and Double.parseDouble reads the rest, so text such as
    // +5 or 1. is accepted as 5.0 or 1.0, which the JSON grammar rejects.
    String n = s.substring(start, i);
    if (n.isEmpty()) throw err();
    try {
      return n.matches("-?\\d+") && n.length() < 19 ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    } catch (NumberFormatException e) { throw err(); }
  }

  private String string() {
    expect('"');
    StringBuilder b = new StringBuilder();
    while (true) {
      if (i >= s.length()) throw err();
      char c = s.charAt(i++);
      if (c == '"') return b.toString();
      if (c != '\\') { b.append(c); continue; }
      if (i >= s.length()) throw err();
      char e = s.charAt(i++);
      switch (e) {
        case 'b': b.append('\b'); break;
        case 'f': b.append('\f'); break;
        case 'n': b.append('\n'); break;
        case 'r': b.append('\r'); break;
        case 't': b.append('\t'); break;
        case 'u':
          if (i + 4 > s.length()) throw err();
          b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
          i += 4;
          break;
        // Any other escaped character is kept as itself (\x gives x), whereas standard JSON allows
        // only the listed escapes plus \" \\ \/ and rejects the rest.
        default: b.append(e); // \" \\ \/
      }
    }
  }

  private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
  private boolean peek(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
  private void expect(char c) { if (!peek(c)) throw err(); }
  private IllegalArgumentException err() { return new IllegalArgumentException("invalid JSON at " + i); }

  private static void write(StringBuilder b, Object v) {
    if (v == null || (v instanceof Double && !Double.isFinite((Double) v))) {
      b.append("null");
    } else if (v instanceof Map) {
      b.append('{');
      String sep = "";
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        b.append(sep);
        quote(b, String.valueOf(e.getKey()));
        b.append(':');
        write(b, e.getValue());
        sep = ",";
      }
      b.append('}');
    } else if (v instanceof Iterable) {
      b.append('[');
      String sep = "";
      for (Object o : (Iterable<?>) v) { b.append(sep); write(b, o); sep = ","; }
      b.append(']');
    } else if (v instanceof Number || v instanceof Boolean) {
      b.append(v);
    } else {
      quote(b, v.toString());
    }
  }

  private static void quote(StringBuilder b, String s) {
    b.append('"');
    for (int k = 0; k < s.length(); k++) {
      char c = s.charAt(k);
      switch (c) {
        case '"': b.append("\\\""); break;
        case '\\': b.append("\\\\"); break;
        case '\n': b.append("\\n"); break;
        case '\r': b.append("\\r"); break;
        case '\t': b.append("\\t"); break;
        default:
          if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
          else b.append(c);
      }
    }
    b.append('"');
  }
}
