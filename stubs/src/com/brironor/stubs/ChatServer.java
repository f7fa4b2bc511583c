package com.brironor.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for chat-server.example (the AI chat) and notes-sync.example (the synced AI chat
 * history). No served package does an AI model's work, so the answer is a plain stand-in computed
 * from the messages sent: it names the model, counts the messages and the words of the last user
 * message, and quotes that message. The history keeps each device's bytes in memory, as sent.
 * While the data folder holds a file "stream-off", streamed requests are refused with 503, as by a
 * server that has streaming switched off; one-shot requests are answered as always.
 */
final class ChatServer {
  /** The app's own model names (ui/ai/AiViewModel.kt; the first is its default) and one it learns only from this list. */
  static final List<String> MODELS = List.of("itb1.5:latest", "itb4.2-pro:latest", "itb3.0:latest");

  private final Map<String, byte[]> histories = new ConcurrentHashMap<>();
  private final Path data;

  ChatServer(Path data) { this.data = data; }

  void chat(Call c) throws IOException {
    if (c.on("GET", "/api/ai/models")) {
      c.json(Json.obj("models", MODELS));
    } else if (c.on("POST", "/api/ai/chat")) {
      Map<String, Object> b = c.json();
      String model = Objects.toString(b.get("model"), "");
      if (!(b.get("messages") instanceof List<?> messages) || messages.isEmpty())
        throw new Call.Fail(400, "Keine Nachrichten gesendet.");
      if (!MODELS.contains(model)) throw new Call.Fail(404, "Unbekanntes Modell: " + model);
      String answer = answer(model, messages);
      boolean stream = Boolean.TRUE.equals(b.get("stream"));
      if (stream && Files.exists(data.resolve("stream-off"))) throw new Call.Fail(503, "Streaming ist abgeschaltet.");
      if (!stream) {
        c.json(Json.obj("model", model, "content", answer, "message", Json.obj("role", "assistant", "content", answer)));
        return;
      }
      try (OutputStream out = c.stream("application/x-ndjson")) {
        for (String chunk : answer.split("(?<= )")) {
          line(out, Json.obj("model", model, "message", Json.obj("role", "assistant", "content", chunk), "done", false));
        }
        line(out, Json.obj("done", true));
      }
    } else {
      throw c.notFound();
    }
  }

  void sync(Call c) throws IOException {
    if (c.on("POST", "/api/ai/chats/*")) {
      histories.put(c.arg(0), c.body());
      c.json(Json.obj("size", c.body().length));
    } else if (c.on("GET", "/api/ai/chats/*")) {
      byte[] b = histories.get(c.arg(0));
      if (b == null) throw new Call.Fail(404, "Für dieses Gerät gibt es keinen Verlauf.");
      c.send(200, "application/octet-stream", b);
    } else {
      throw c.notFound();
    }
  }

  private static String answer(String model, List<?> messages) {
    String last = "";
    for (Object m : messages) {
      if (m instanceof Map<?, ?> msg && "user".equals(msg.get("role"))) last = Objects.toString(msg.get("content"), "").trim();
    }
    int words = last.isEmpty() ? 0 : last.split("\\s+").length;
    String quote = last.length() > 200 ? last.substring(0, 200) + "…" : last;
    return "[" + model + ", Stand-in] Der Verlauf hat " + messages.size()
        + (messages.size() == 1 ? " Nachricht" : " Nachrichten") + ", deine letzte hat " + words
        + (words == 1 ? " Wort" : " Wörter") + ": „" + quote + "“";
  }

  private static void line(OutputStream out, Map<String, Object> json) throws IOException {
    out.write((Json.write(json) + "\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
  }
}
