/*
 * Builds a JSON body from a note's title, JSON text and optional PNG and PDF bytes, POSTs it to
 * the notes endpoint on the IO dispatcher, and returns the server's parsed JSON reply.
 */
package com.brironor.app.data

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun uploadNoteRequest(
    title: String,
    noteJson: String,
    pngBytes: ByteArray?,
    pdfBytes: ByteArray?
): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("title", title)
        put("json", noteJson)
        // Attachments are Base64-encoded without line breaks, and a missing one is sent as
        // explicit JSON null rather than left out.
        put("png", pngBytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: JSONObject.NULL)
        put("pdf", pdfBytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: JSONObject.NULL)
    }.toString()
    val conn = (URL("${ServerConfig.NEW_BASE_URL}/api/notes").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Accept", "application/json")
        connectTimeout = 15_000
        readTimeout = 30_000
    }
    try {
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // Non-2xx codes raise IOException before the body is read, so callers only get a
        // JSONObject on success.
        if (code !in 200..299) throw IOException("Upload fehlgeschlagen (HTTP $code)")
        JSONObject(conn.inputStream.readBytes().toString(Charsets.UTF_8))
    } finally {
        conn.disconnect()
    }
}
