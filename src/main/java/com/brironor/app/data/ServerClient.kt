/*
 * Wraps the app's server calls as suspend functions that each run on Dispatchers.IO, so callers
 * can invoke them from any coroutine without blocking the caller's thread. Most of them pass
 * straight through to a matching request helper and return its result. chatAIStream is the
 * exception: it does its own HTTP work, posting a chat request and streaming the reply back piece
 * by piece through a callback on the main thread. The class holds no fields, so calls share no
 * state and need no set order.
 */
package com.brironor.app.data

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ServerClient {

    // ────── Upload ──────

    suspend fun uploadNote(
        title: String,
        noteJson: String,
        pngBytes: ByteArray?,
        pdfBytes: ByteArray?
    ): JSONObject = withContext(Dispatchers.IO) { uploadNoteRequest(title, noteJson, pngBytes, pdfBytes) }

    // ────── Server helpers ──────

    suspend fun sendNoteByEmail(id: String, email: String) =
        withContext(Dispatchers.IO) { sendNoteByEmailRequest(email, id) }

    /** Throws when the note can't be fetched, so a successful call also tells that it is online. */
    suspend fun fetchNoteData(id: String): NoteShareData =
        withContext(Dispatchers.IO) { fetchNoteDataRequest(id) }

    suspend fun fetchVersion(): VersionInfo? =
        withContext(Dispatchers.IO) { fetchVersionRequest() }

    suspend fun deleteNote(id: String) =
        withContext(Dispatchers.IO) { deleteNoteRequest(id) }

    suspend fun updateNoteData(id: String, json: String, png: ByteArray?, pdf: ByteArray?) =
        withContext(Dispatchers.IO) { updateNoteDataRequest(id, json, png, pdf) }

    // ────── Backup ──────

    suspend fun uploadBackup(deviceId: String, blob: ByteArray): Boolean =
        withContext(Dispatchers.IO) { uploadBackupRequest(deviceId, blob) }

    suspend fun downloadBackup(deviceId: String): ByteArray? =
        withContext(Dispatchers.IO) { downloadBackupRequest(deviceId) }

    // ════════════════════════════════════════════════════════════════
    // TRANSFER
    // ════════════════════════════════════════════════════════════════

    suspend fun createTransfer(payloadB64: String): JSONObject? =
        withContext(Dispatchers.IO) { createTransferRequest(payloadB64) }

    suspend fun fetchTransfer(code: String): String? =
        withContext(Dispatchers.IO) { fetchTransferRequest(code) }

    // ════════════════════════════════════════════════════════════════
    // SHORT URL
    // ════════════════════════════════════════════════════════════════

    suspend fun createShortURL(noteId: String): JSONObject? =
        withContext(Dispatchers.IO) { createShortURLRequest(noteId) }

    suspend fun getShortURLQR(shortId: String): ByteArray? =
        withContext(Dispatchers.IO) { getShortURLQRRequest(shortId) }

    suspend fun resolveShortId(shortId: String): String? =
        withContext(Dispatchers.IO) { resolveShortIdRequest(shortId) }

    suspend fun createGenericShortURL(longUrl: String): JSONObject? =
        withContext(Dispatchers.IO) { createGenericShortURLRequest(longUrl) }

    suspend fun deleteShortURL(shortId: String): Unit =
        withContext(Dispatchers.IO) { deleteShortURLRequest(shortId) }

    suspend fun fetchAIModels(): List<String>? =
        withContext(Dispatchers.IO) { fetchAIModelsRequest() }

    suspend fun chatAI(model: String, messages: List<Map<String, String>>): JSONObject =
        withContext(Dispatchers.IO) { chatAIRequest(model, messages) }

    /**
     * Suspends until the whole reply has been read, a line with "done" true arrives, or an error
     * is thrown, delivering text through onChunk along the way.
     */
    suspend fun chatAIStream(
        model: String,
        messages: List<Map<String, String>>,
        onChunk: (String) -> Unit
    ) = withContext(Dispatchers.IO) {
        // Each message becomes {"role":…,"content":…}. With org.json, putting a null value removes
        // the key, so a map missing "role" yields an object without it.
        val requestBody = JSONObject().apply {
            put("model", model)
            val arr = JSONArray()
            messages.forEach {
                arr.put(JSONObject().apply {
                    put("role", it["role"])
                    put("content", it["content"])
                })
            }
            put("messages", arr)
            // Asks the server for the reply as a sequence of JSON lines, not one body.
            put("stream", true)
        }

        val url = URL("https://chat-server.example/api/ai/chat")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.connectTimeout = 15_000
        // The read timeout applies to each read, so a gap of more than 120 seconds between
        // streamed lines fails the call even if the total reply takes longer.
        conn.readTimeout = 120_000

        conn.outputStream.use { 
            it.write(requestBody.toString().toByteArray(Charsets.UTF_8)) 
        }

        // A non-2xx status throws with the error body as its message, or text such as "HTTP 503"
        // when there is no error body; the connection is dropped first.
        if (conn.responseCode !in 200..299) {
            val err = conn.errorStream?.use { it.readBytes() }?.let { String(it, Charsets.UTF_8) } ?: "HTTP ${conn.responseCode}"
            conn.disconnect()
            throw Exception(err)
        }

        val reader = conn.inputStream.bufferedReader(Charsets.UTF_8)
        try {
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                val trimmed = line?.trim() ?: ""
                // Blank lines between JSON records carry nothing and are skipped.
                if (trimmed.isEmpty()) continue
                try {
                    val json = JSONObject(trimmed)
                    // Takes the text from {"message":{"content":"Hi"}} or from a top-level
                    // {"content":"Hi"}. The top-level key is only tried when "message" is absent,
                    // so a "message" object without "content" gives "".
                    val content = json.optJSONObject("message")?.optString("content", "") 
                                  ?: json.optString("content", "")
                    if (content.isNotEmpty()) {
                        // Each chunk waits for its main-thread callback to finish before the next
                        // line is read, so onChunk runs in stream order and may update the UI.
                        withContext(Dispatchers.Main) { onChunk(content) }
                    }
                    // Stops reading at the first line with "done" true, even if more lines follow.
                    if (json.optBoolean("done", false)) break
                } catch (e: Exception) {
                    // On any failure, the raw line is passed on as a chunk
                    withContext(Dispatchers.Main) { onChunk(trimmed) }
                }
            }
        } finally {
            // Runs on a normal end, a break, an exception or cancellation, so the stream and
            // connection are always released.
            reader.close()
            conn.disconnect()
        }
    }

    /**
     * Also produces a version without onProgress, so callers can skip the progress callback.
     */
    @JvmOverloads
    suspend fun downloadApk(
        url: String,
        destFile: File,
        onProgress: ((Int) -> Unit)? = null
    ): Boolean = withContext(Dispatchers.IO) {
        downloadApkRequest(url, destFile, onProgress)
    }
}
