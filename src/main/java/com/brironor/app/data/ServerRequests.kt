package com.brironor.app.data

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

// The requests behind the ServerClient members that have no piece of their own. They block, and
// ServerClient runs each on Dispatchers.IO.

private class Reply(val code: Int, val body: ByteArray) {
    val ok get() = code in 200..299
    val text get() = String(body, Charsets.UTF_8)
}

/** One request; the body of an error status is read as well, so its text can be shown. */
private fun call(method: String, url: String, json: JSONObject? = null, readTimeout: Int = 30_000): Reply {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = readTimeout
        conn.setRequestProperty("Accept", "application/json")
        if (json != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        val body = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return Reply(code, body)
    } finally {
        conn.disconnect()
    }
}

internal fun fetchNoteDataRequest(id: String): NoteShareData {
    val r = call("GET", "${ServerConfig.BASE_URL}/api/notes/$id/data")
    if (!r.ok) throw IOException("Notiz nicht gefunden (HTTP ${r.code})")
    val o = JSONObject(r.text)
    return NoteShareData(o.optString("title", "Notiz"), o.getString("json"))
}

internal fun fetchVersionRequest(): VersionInfo? = runCatching {
    val r = call("GET", "${ServerConfig.BASE_URL}/api/version", readTimeout = 15_000)
    if (!r.ok) return null
    val o = JSONObject(r.text)
    VersionInfo(
        versionCode = o.getInt("versionCode"),
        versionName = o.optString("versionName", ""),
        apkUrl = o.getString("apkUrl"),
        releaseNotes = o.optString("releaseNotes", ""),
        mandatory = o.optBoolean("mandatory", false)
    )
}.getOrNull()

internal fun deleteNoteRequest(id: String) {
    val r = call("DELETE", "${ServerConfig.BASE_URL}/api/notes/$id")
    // A note the server no longer has counts as deleted.
    if (!r.ok && r.code != 404) throw IOException("Löschen fehlgeschlagen (HTTP ${r.code})")
}

internal fun downloadBackupRequest(deviceId: String): ByteArray? =
    call("GET", "${ServerConfig.BASE_URL}/api/backup/$deviceId").takeIf { it.ok }?.body

internal fun createTransferRequest(payloadB64: String): JSONObject? =
    call("POST", "${ServerConfig.BASE_URL}/api/transfer", JSONObject().put("payload", payloadB64))
        .takeIf { it.ok }?.let { JSONObject(it.text) }

/** The payload's Base64 text, or null for an unknown code. */
internal fun fetchTransferRequest(code: String): String? =
    call("GET", "${ServerConfig.BASE_URL}/api/transfer/$code").takeIf { it.ok }
        ?.let { JSONObject(it.text).optString("payload").ifBlank { null } }

internal fun createShortURLRequest(noteId: String): JSONObject? =
    call("POST", "${ServerConfig.BASE_URL}/api/shorturl", JSONObject().put("noteId", noteId))
        .takeIf { it.ok }?.let { JSONObject(it.text) }

internal fun createGenericShortURLRequest(longUrl: String): JSONObject? =
    call("POST", "${ServerConfig.BASE_URL}/api/shorturl", JSONObject().put("url", longUrl))
        .takeIf { it.ok }?.let { JSONObject(it.text) }

internal fun deleteShortURLRequest(shortId: String) {
    val r = call("DELETE", "${ServerConfig.BASE_URL}/api/shorturl/$shortId")
    if (!r.ok) throw IOException("Löschen fehlgeschlagen (HTTP ${r.code})")
}

/** The one-shot answer; `content` holds the whole text. Throws with the server's error text. */
internal fun chatAIRequest(model: String, messages: List<Map<String, String>>): JSONObject {
    val body = JSONObject().apply {
        put("model", model)
        put("messages", JSONArray().apply { messages.forEach { put(JSONObject().put("role", it["role"]).put("content", it["content"])) } })
        put("stream", false)
    }
    val r = call("POST", "https://chat-server.example/api/ai/chat", body, readTimeout = 120_000)
    if (!r.ok) throw Exception(r.text.ifBlank { "HTTP ${r.code}" })
    val o = JSONObject(r.text)
    // An answer given only as message.content is moved to the top-level content.
    if (!o.has("content")) o.put("content", o.optJSONObject("message")?.optString("content", "") ?: "")
    return o
}

internal fun fetchAIModelsRequest(): List<String>? {
    val r = call("GET", "https://chat-server.example/api/ai/models", readTimeout = 15_000)
    if (!r.ok) return null
    val arr = JSONObject(r.text).optJSONArray("models") ?: return null
    return (0 until arr.length()).map { arr.getString(it) }
}

/** Streams the file to [destFile], reporting percent when the length is known. */
internal fun downloadApkRequest(url: String, destFile: File, onProgress: ((Int) -> Unit)?): Boolean = runCatching {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        if (conn.responseCode !in 200..299) return false
        val total = conn.contentLengthLong
        var done = 0L
        var lastPercent = -1
        conn.inputStream.use { input ->
            destFile.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    val percent = if (total > 0) (done * 100 / total).toInt() else -1
                    if (percent != lastPercent && percent >= 0) { lastPercent = percent; onProgress?.invoke(percent) }
                }
            }
        }
        true
    } finally {
        conn.disconnect()
    }
}.getOrDefault(false)
