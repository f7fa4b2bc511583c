package com.brironor.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for server.example, the BriroNor server: shared notes, short links and their QR codes,
 * backups, device transfers and the app update. Notes, links, backups and transfers live in memory.
 * The data folder holds version.json and app.apk (put there by whoever runs the server; no file, no
 * update) and mailbox.jsonl: the mail service is a stand-in too, each e-mail is one JSON line there
 * and nothing is sent.
 */
final class NoteServer {
  static final String SHARE_HOST = "https://share-host.example/";
  private static final String ALPHABET = "abcdefghijkmnopqrstuvwxyz23456789";
  private static final SecureRandom RANDOM = new SecureRandom();

  private record Note(String title, String json, byte[] png, byte[] pdf) {}

  private record Link(String id, String noteId, String url, AtomicInteger hits) {
    String shortUrl() { return SHARE_HOST + id; }

    Map<String, Object> info() {
      return Json.obj("shortId", id, "shortUrl", shortUrl(), "noteId", noteId, "url", url, "hits", hits.get());
    }
  }

  private final Path data;
  private final Map<String, Note> notes = new ConcurrentHashMap<>();
  private final Map<String, Link> links = new ConcurrentHashMap<>();
  private final Map<String, byte[]> backups = new ConcurrentHashMap<>();
  private final Map<String, String> transfers = new ConcurrentHashMap<>();

  NoteServer(Path data) { this.data = data; }

  void handle(Call c) throws IOException {
    if (c.on("POST", "/api/notes")) {
      Map<String, Object> b = c.json();
      String id = UUID.randomUUID().toString().replace("-", "");
      notes.put(id, new Note(Objects.toString(Json.str(b, "title"), ""), need(b, "json"), bytes(b, "png"), bytes(b, "pdf")));
      c.json(Json.obj("id", id, "link", SHARE_HOST + "n/" + id));
    } else if (c.on("GET", "/api/notes/*/data")) {
      Note n = note(c.arg(0));
      c.json(Json.obj("id", c.arg(0), "title", n.title(), "json", n.json()));
    } else if (c.on("PUT", "/api/notes/*/data")) {
      Note n = note(c.arg(0));
      Map<String, Object> b = c.json();
      notes.put(c.arg(0), new Note(n.title(), need(b, "json"), bytes(b, "png"), bytes(b, "pdf")));
      c.json(Json.obj("id", c.arg(0)));
    } else if (c.on("DELETE", "/api/notes/*")) {
      note(c.arg(0));
      notes.remove(c.arg(0));
      links.values().removeIf(l -> c.arg(0).equals(l.noteId()));
      c.json(Json.obj("deleted", c.arg(0)));
    } else if (c.on("POST", "/api/notes/*/email")) {
      String to = Objects.toString(Json.str(c.json(), "email"), "").trim();
      if (!to.matches("[^@\\s]+@[^@\\s]+")) throw new Call.Fail(400, "Bitte eine gültige E-Mail-Adresse angeben.");
      mail(to, c.arg(0), note(c.arg(0)).title());
      c.json(Json.obj("sent", to));
    } else if (c.on("POST", "/api/shorturl")) {
      Map<String, Object> b = c.json();
      String noteId = Json.str(b, "noteId");
      String url = noteId == null ? Json.str(b, "url") : null;
      if (noteId != null) note(noteId);
      else if (url == null) throw new Call.Fail(400, "noteId oder url fehlt.");
      Link l;
      do l = new Link(code(7), noteId, url, new AtomicInteger()); while (links.putIfAbsent(l.id(), l) != null);
      c.json(l.info());
    } else if (c.on("GET", "/api/shorturl/*/info")) {
      Link l = link(c.arg(0));
      l.hits().incrementAndGet();
      c.json(l.info());
    } else if (c.on("GET", "/api/shorturl/*/qr")) {
      c.send(200, "image/png", qrPng(link(c.arg(0)).shortUrl()));
    } else if (c.on("DELETE", "/api/shorturl/*")) {
      links.remove(link(c.arg(0)).id());
      c.json(Json.obj("deleted", c.arg(0)));
    } else if (c.on("POST", "/api/backup/*")) {
      backups.put(c.arg(0), c.body());
      c.json(Json.obj("size", c.body().length));
    } else if (c.on("GET", "/api/backup/*")) {
      byte[] b = backups.get(c.arg(0));
      if (b == null) throw new Call.Fail(404, "Für dieses Gerät gibt es keine Sicherung.");
      c.send(200, "application/octet-stream", b);
    } else if (c.on("POST", "/api/transfer")) {
      String payload = need(c.json(), "payload");
      base64(payload, "payload");
      String code;
      do code = code(8); while (transfers.putIfAbsent(code, payload) != null);
      c.json(Json.obj("code", code));
    } else if (c.on("GET", "/api/transfer/*")) {
      String payload = transfers.get(c.arg(0));
      if (payload == null) throw new Call.Fail(404, "Unbekannter Übertragungscode.");
      c.json(Json.obj("payload", payload));
    } else if (c.on("GET", "/api/version")) {
      Path f = data.resolve("version.json");
      if (!Files.exists(f)) throw new Call.Fail(404, "Keine Version veröffentlicht.");
      @SuppressWarnings("unchecked")
      Map<String, Object> v = (Map<String, Object>) Json.parse(Files.readString(f));
      c.json(Json.obj("versionCode", ((Number) v.get("versionCode")).intValue(),
          "versionName", Objects.toString(v.get("versionName"), ""),
          "apkUrl", "https://server.example/api/apk",
          "releaseNotes", Objects.toString(v.get("releaseNotes"), ""),
          "mandatory", Boolean.TRUE.equals(v.get("mandatory"))));
    } else if (c.on("GET", "/api/apk")) {
      Path f = data.resolve("app.apk");
      if (!Files.exists(f)) throw new Call.Fail(404, "Keine App-Datei vorhanden.");
      c.send(200, "application/vnd.android.package-archive", Files.readAllBytes(f));
    } else {
      throw c.notFound();
    }
  }

  private Note note(String id) {
    Note n = notes.get(id);
    if (n == null) throw new Call.Fail(404, "Diese Notiz gibt es nicht (mehr).");
    return n;
  }

  private Link link(String id) {
    Link l = links.get(id);
    if (l == null) throw new Call.Fail(404, "Diesen Kurzlink gibt es nicht.");
    return l;
  }

  private static String need(Map<String, Object> b, String key) {
    if (!(b.get(key) instanceof String v)) throw new Call.Fail(400, key + " fehlt.");
    return v;
  }

  /** The Base64 field decoded, or null when it is absent or null. */
  private static byte[] bytes(Map<String, Object> b, String key) {
    return b.get(key) instanceof String v ? base64(v, key) : null;
  }

  private static byte[] base64(String v, String key) {
    try {
      return Base64.getDecoder().decode(v);
    } catch (IllegalArgumentException e) {
      throw new Call.Fail(400, key + " ist kein Base64.");
    }
  }

  private static String code(int length) {
    StringBuilder b = new StringBuilder();
    for (int k = 0; k < length; k++) b.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
    return b.toString();
  }

  private synchronized void mail(String to, String noteId, String title) throws IOException {
    String link = SHARE_HOST + "n/" + noteId;
    String name = title.isBlank() ? "eine Notiz" : "die Notiz „" + title + "“";
    String line = Json.write(Json.obj("to", to, "noteId", noteId, "link", link,
        "subject", "BriroNor: " + (title.isBlank() ? "Notiz" : title),
        "text", "Hallo,\n\ndir wurde " + name + " geteilt:\n" + link + "\n",
        "sentAt", Instant.now().toString())) + "\n";
    Files.writeString(data.resolve("mailbox.jsonl"), line, StandardCharsets.UTF_8,
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  private static byte[] qrPng(String text) throws IOException {
    BitMatrix m;
    try {
      m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512, Map.of(EncodeHintType.MARGIN, 2));
    } catch (com.google.zxing.WriterException e) {
      throw new IOException(e);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MatrixToImageWriter.writeToStream(m, "png", out);
    return out.toByteArray();
  }
}
