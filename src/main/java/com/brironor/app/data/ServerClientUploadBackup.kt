/*
 * Uploads a device's raw backup bytes via POST on the IO dispatcher and reports whether the server
 * answered with a 2xx status.
 */
package com.brironor.app.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadBackupRequest(deviceId: String, blob: ByteArray): Boolean = withContext(Dispatchers.IO) {
    val conn = (URL("${ServerConfig.NEW_BASE_URL}/api/backup/$deviceId").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/octet-stream")
        connectTimeout = 15_000
        readTimeout = 30_000
    }
    try {
        conn.outputStream.use { it.write(blob) }
        // Non-2xx returns false; connection or write errors are thrown, not caught.
        conn.responseCode in 200..299
    } finally {
        conn.disconnect()
    }
}
