/*
 * Uploads a note's JSON text plus optional PNG and PDF bytes in one PUT to the note's data
 * endpoint on the IO dispatcher. The binaries travel Base64-encoded inside a single JSON body. A
 * non-2xx status becomes an IOException, and connection errors are thrown to the caller.
 */
package com.brironor.app.data

import android.util.Base64

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun updateNoteDataRequest(
    id: String,
    json: String,
    png: ByteArray?,
    pdf: ByteArray?,
) = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("json", json)
        // NO_WRAP keeps the Base64 text free of line breaks, and a null image is sent as an
        // explicit JSON null, so the key is always present.
        put(
            "png",
            if (png != null) Base64.encodeToString(png, Base64.NO_WRAP) else JSONObject.NULL,
        )
        put(
            "pdf",
            if (pdf != null) Base64.encodeToString(pdf, Base64.NO_WRAP) else JSONObject.NULL,
        )
    }

    val conn = URL("https://server.example/api/notes/$id/data").openConnection() as HttpURLConnection
    try {
        conn.apply {
            requestMethod = "PUT"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        if (conn.responseCode !in 200..299)
            throw IOException("Update fehlgeschlagen (HTTP ${conn.responseCode})")
    } finally {
        conn.disconnect()
    }
}
