package com.brironor.app.data

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Loest eine Short-Id ueber den Info-Endpoint des Servers auf und liefert die
 * noteId. Antwortet der Server nicht mit 2xx, wird die Anfrage ein zweites
 * Mal gestellt.
 *
 * Gibt null zurueck, wenn die id unbekannt ist oder die Aufloesung fehlschlaegt.
 */
internal suspend fun resolveShortIdRequest(shortId: String): String? = withContext(Dispatchers.IO) {
    runCatching {
        val infoUrl = "https://server.example/api/shorturl/$shortId/info"
        val infoConn = URL(infoUrl).openConnection() as HttpURLConnection
        try {
            infoConn.apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 15_000
            }
            // A non-2xx reply is retried exactly once on a fresh connection; if the retry also
            // fails, the result is null.
            if (infoConn.responseCode !in 200..299) {
                val retryConn = URL(infoUrl).openConnection() as HttpURLConnection
                try {
                    retryConn.apply {
                        requestMethod = "GET"
                        connectTimeout = 10_000
                        readTimeout = 15_000
                    }
                    if (retryConn.responseCode !in 200..299) return@runCatching null
                    val bytes = retryConn.inputStream.readBytes()
                    val json = JSONObject(String(bytes, Charsets.UTF_8))
                    // Returns straight from the retry, so the first connection's body is never
                    // read.
                    return@runCatching json.optString("noteId", "")
                } finally {
                    retryConn.disconnect()
                }
            }
            val bytes = infoConn.inputStream.readBytes()
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            // A missing noteId gives an empty string, which the final takeIf turns into null;
            // malformed JSON becomes null through runCatching.
            json.optString("noteId", "")
        } finally {
            infoConn.disconnect()
        }
    }.getOrNull()?.takeIf { it.isNotBlank() }
}
