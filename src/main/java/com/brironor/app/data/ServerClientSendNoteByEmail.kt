/*
 * Posts an e-mail address as JSON to a note's email endpoint on the IO dispatcher, and returns
 * normally only on a 2xx status. Any other status throws an IOException that carries the server's
 * error body, or a fallback message with the status code when the body is missing or blank.
 */
package com.brironor.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun sendNoteByEmailRequest(email: String, id: String) = withContext(Dispatchers.IO) {
    val body = JSONObject().put("email", email)
    val conn = URL("https://server.example/api/notes/$id/email").openConnection() as HttpURLConnection
    try {
        conn.apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        if (code !in 200..299) {
            // The error-body read is wrapped so that a failure there falls back to the status-code
            // message.
            val msg = runCatching {
                conn.errorStream?.readBytes()?.let { String(it, Charsets.UTF_8) }
            }.getOrNull()
            throw IOException(
                if (msg.isNullOrBlank()) "E-Mail-Versand fehlgeschlagen (HTTP $code)" else msg
            )
        }
    } finally {
        conn.disconnect()
    }
}
