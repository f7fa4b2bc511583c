package com.brironor.stubs;

import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Part of the stand-in server: one HTTP exchange, its request as read and the ways to answer it. */
final class Call {
  /** An answer other than 2xx, with a short text for the user. */
  static final class Fail extends RuntimeException {
    final int code;

    Fail(int code, String text) {
      super(text);
      this.code = code;
    }
  }

  final HttpExchange ex;
  final String host;
  private final List<String> args = new ArrayList<>();
  private byte[] body;

  Call(HttpExchange ex) {
    this.ex = ex;
    String h = Objects.toString(ex.getRequestHeaders().getFirst("Host"), "");
    host = h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
  }

  /** True if the request has this method and path; a "*" segment of pattern matches any one segment (an arg). */
  boolean on(String method, String pattern) {
    String[] want = pattern.split("/");
    String[] got = ex.getRequestURI().getPath().replaceAll("/+$", "").split("/");
    if (!ex.getRequestMethod().equals(method) || want.length != got.length) return false;
    args.clear();
    for (int k = 0; k < want.length; k++) {
      if (want[k].equals("*") && !got[k].isEmpty()) args.add(got[k]);
      else if (!want[k].equals(got[k])) return false;
    }
    return true;
  }

  String arg(int k) { return args.get(k); }

  Fail notFound() {
    return new Fail(404, "Nicht gefunden: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
  }

  byte[] body() throws IOException {
    if (body == null) body = ex.getRequestBody().readAllBytes();
    return body;
  }

  @SuppressWarnings("unchecked")
  Map<String, Object> json() throws IOException {
    try {
      if (Json.parse(new String(body(), StandardCharsets.UTF_8)) instanceof Map<?, ?> m) return (Map<String, Object>) m;
    } catch (JsonParseException e) {
      throw new Fail(400, "Ungültige Anfrage: " + e.getMessage());
    }
    throw new Fail(400, "Ungültige Anfrage: ein JSON-Objekt wird erwartet");
  }

  void send(int code, String type, byte[] data) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(data);
    }
  }

  void json(Map<String, Object> answer) throws IOException {
    send(200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
  }

  void text(int code, String text) throws IOException {
    send(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
  }

  /** Starts a 200 answer of unknown length (chunked); the caller writes and closes the stream. */
  OutputStream stream(String type) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(200, 0);
    return ex.getResponseBody();
  }
}
