/*
 * Fetches the QR image bytes for a short id from the server on the IO dispatcher, and returns null
 * on a non-2xx status or on any exception.
 */
package com.brironor.app.data

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getShortURLQRRequest(shortId: String): ByteArray? = withContext(Dispatchers.IO) {
    runCatching {
        val url = URL("https://server.example/api/shorturl/$shortId/qr")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            // Returning null here still runs the finally block, so the connection is closed.
            if (conn.responseCode !in 200..299) return@runCatching null
            conn.inputStream.readBytes()
        } finally {
            conn.disconnect()
        }
    }.getOrNull()
}
