package com.brironor.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in server: JSON for its bodies, read and written by Gson. Objects read as
 * maps, arrays as lists, numbers as Double.
 */
final class Json {
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  private Json() {}

  /** Throws com.google.gson.JsonParseException on text that is no JSON. */
  static Object parse(String text) {
    return GSON.fromJson(text, Object.class);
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
    return GSON.toJson(v);
  }
}
