package com.brironor.stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server: a small JSON reader and writer for its bodies. Objects read as
 * LinkedHashMap, arrays as ArrayList, numbers as Double.
 */
final class Json {
  private final String s;
  private int i;

  private Json(String s) { this.s = s; }

  static Object parse(String text) {
    Json p = new Json(text);
    Object v = p.value();
    if (p.next('\0') || p.i != text.length()) throw p.error();
    return v;
  }

  /** An object of key/value pairs; pairs whose value is null are left out. */
  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int k = 0; k < kv.length; k += 2) if (kv[k + 1] != null) m.put((String) kv[k], kv[k + 1]);
    return m;
  }

  /** The string under key, or null when it is absent, not a string or blank. */
  static String str(Map<String, Object> m, String key) {
    return m.get(key) instanceof String v && !v.isBlank() ? v : null;
  }

  static String write(Object v) {
    if (v instanceof String t) {
      StringBuilder b = new StringBuilder("\"");
      for (char c : t.toCharArray()) {
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      }
      return b.append('"').toString();
    }
    List<String> parts = new ArrayList<>();
    if (v instanceof Map<?, ?> m) {
      m.forEach((key, value) -> parts.add(write(key.toString()) + ":" + write(value)));
      return "{" + String.join(",", parts) + "}";
    }
    if (v instanceof Collection<?> list) {
      list.forEach(e -> parts.add(write(e)));
      return "[" + String.join(",", parts) + "]";
    }
    return String.valueOf(v); // numbers, booleans, null
  }

  private Object value() {
    if (next('{')) {
      Map<String, Object> m = new LinkedHashMap<>();
      if (next('}')) return m;
      do {
        next('\0');
        String key = string();
        if (!next(':')) throw error();
        m.put(key, value());
      } while (next(','));
      if (!next('}')) throw error();
      return m;
    }
    if (next('[')) {
      List<Object> list = new ArrayList<>();
      if (next(']')) return list;
      do list.add(value()); while (next(','));
      if (!next(']')) throw error();
      return list;
    }
    if (i < s.length() && s.charAt(i) == '"') return string();
    for (String w : new String[] {"true", "false", "null"}) {
      if (s.startsWith(w, i)) {
        i += w.length();
        return w.equals("null") ? null : Boolean.valueOf(w);
      }
    }
    int start = i;
    while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
    try {
      return Double.parseDouble(s.substring(start, i));
    } catch (NumberFormatException e) {
      throw error();
    }
  }

  private String string() {
    if (i >= s.length() || s.charAt(i) != '"') throw error();
    StringBuilder b = new StringBuilder();
    while (++i < s.length()) {
      char c = s.charAt(i);
      if (c == '"') {
        i++;
        return b.toString();
      }
      if (c != '\\' || ++i >= s.length()) {
        b.append(c);
      } else if (s.charAt(i) == 'u' && i + 4 < s.length()) {
        b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
        i += 4;
      } else {
        int k = "bfnrt".indexOf(s.charAt(i));
        b.append(k < 0 ? s.charAt(i) : "\b\f\n\r\t".charAt(k));
      }
    }
    throw error();
  }

  /** Skips white space, then takes c if it comes next ('\0' only skips). */
  private boolean next(char c) {
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    if (c == '\0' || i >= s.length() || s.charAt(i) != c) return false;
    i++;
    return true;
  }

  private IllegalArgumentException error() {
    return new IllegalArgumentException("kein gültiges JSON (Zeichen " + i + ")");
  }
}
