/*
 * Keeps the AI chats as one JSON array that is passed through AiCrypto and stored in a single
 * file, and mirrors that same blob to a server keyed by the device ID. saveChats builds the JSON,
 * encrypts it, writes the file and then posts the blob. syncFromServer fetches a blob and keeps it
 * only if it decrypts to a JSON array, then reads it back through loadChats. All three run on
 * Dispatchers.IO and share the one file, so each load ends by reading that file.
 */
package com.brironor.app.data.ai

import android.content.Context
import com.brironor.app.util.AiCrypto
import com.brironor.app.util.AppPrefs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chats werden verschlüsselt auf dem Gerät gespeichert UND parallel
 * auf dem Server gesynced (über die Device-ID).
 *
 * Bei syncFromServer wird ZUERST der Server gefragt; bei Fehler oder
 * leerer Antwort wird lokal geladen. Beim Speichern landet der
 * verschlüsselte Blob sowohl lokal als auch auf dem Server.
 */
class AiRepository(private val context: Context) {

    /**
     * The directory may be missing on first run, so ensureDir is called before each read or write
     * of the file.
     */
    private val dir = File(context.filesDir, "ai_chats")
    private val file = File(dir, "chats.enc.json")

    private fun ensureDir() {
        if (!dir.exists()) dir.mkdirs()
    }

    suspend fun loadChats(): List<AiChat> = withContext(Dispatchers.IO) {
        ensureDir()
        // A missing or blank file gives an empty list. So does an undecryptable or malformed one,
        // because the catch below returns emptyList for any exception.
        if (!file.exists()) return@withContext emptyList()
        try {
            val enc = file.readText()
            if (enc.isBlank()) return@withContext emptyList()
            val plain = AiCrypto.decrypt(context, enc)
            if (plain.isBlank()) return@withContext emptyList()
            // Each element becomes one AiChat, and the result is sorted so that the chat with the
            // largest updatedAt comes first.
            val arr = JSONArray(plain)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Entries that are not objects are skipped. Missing fields get defaults, so a chat
                // stored without an id gets a new random UUID on every load.
                val id = o.optString("id", UUID.randomUUID().toString())
                val title = o.optString("title", "Neuer Chat")
                val createdAt = o.optLong("createdAt", System.currentTimeMillis())
                // updatedAt falls back to createdAt. A chat stored with only createdAt 1000
                // therefore sorts as if it were updated at 1000.
                val updatedAt = o.optLong("updatedAt", createdAt)
                val msgs = mutableListOf<AiMessage>()
                val ja = o.optJSONArray("messages")
                if (ja != null) {
                    for (j in 0 until ja.length()) {
                        val mo = ja.optJSONObject(j) ?: continue
                        msgs.add(
                            AiMessage(
                                id = mo.optString("id", UUID.randomUUID().toString()),
                                role = mo.optString("role", "user"),
                                content = mo.optString("content", ""),
                                timestamp = mo.optLong("timestamp", System.currentTimeMillis())
                            )
                        )
                    }
                }
                AiChat(id, title, msgs, createdAt, updatedAt)
            }.sortedByDescending { it.updatedAt }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The field names written here must match those read in loadChats, or the data does not
     * survive a save and load.
     */
    suspend fun saveChats(chats: List<AiChat>) = withContext(Dispatchers.IO) {
        ensureDir()
        val arr = JSONArray()
        chats.forEach { c ->
            val o = JSONObject()
            o.put("id", c.id)
            o.put("title", c.title)
            o.put("createdAt", c.createdAt)
            o.put("updatedAt", c.updatedAt)
            val ja = JSONArray()
            c.messages.forEach { m ->
                val mo = JSONObject()
                mo.put("id", m.id)
                mo.put("role", m.role)
                mo.put("content", m.content)
                mo.put("timestamp", m.timestamp)
                ja.put(mo)
            }
            o.put("messages", ja)
            arr.put(o)
        }
        val plain = arr.toString()
        val enc = AiCrypto.encrypt(context, plain)
        // The file is written before the network call, so a failed upload still leaves the new
        // state on disk.
        file.writeText(enc)

        // Server-Sync (best-effort: Fehler ignorieren, lokale Kopie bleibt)
        try {
            val deviceId = AppPrefs.deviceId(context)
            // Es wird der bereits verschlüsselte Blob gesendet
            val bytes = enc.toByteArray(Charsets.UTF_8)
            val url = "https://notes-sync.example/api/ai/chats/$deviceId"
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/octet-stream")
            c.connectTimeout = 10_000
            c.readTimeout = 15_000
            c.outputStream.use { it.write(bytes) }
            // Reading responseCode lets the request finish, but its value is not checked.
            c.responseCode
            c.disconnect()
        } catch (_: Exception) {
            // ignorieren — lokal bleibt erhalten
        }
    }

    /** Lädt vom Server. Bei Fehler/leerer oder unlesbarer Antwort: lokale Kopie. */
    suspend fun syncFromServer(): List<AiChat> = withContext(Dispatchers.IO) {
        var c: HttpURLConnection? = null
        try {
            val deviceId = AppPrefs.deviceId(context)
            val url = "https://notes-sync.example/api/ai/chats/$deviceId"
            c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = "GET"
            c.connectTimeout = 10_000
            c.readTimeout = 15_000
            val code = c.responseCode
            // Only a 2xx response is used. Any other code falls through to the local copy.
            if (code in 200..299) {
                val bytes = c.inputStream.readBytes()
                val enc = String(bytes, Charsets.UTF_8)
                // Nur ein Blob, der sich entschlüsseln und lesen lässt, ersetzt die lokale Kopie.
                if (enc.isNotBlank() && runCatching { JSONArray(AiCrypto.decrypt(context, enc)) }.isSuccess) {
                    ensureDir()
                    // The server blob overwrites the local file, replacing whatever was stored
                    // there before.
                    file.writeText(enc)  // Server-Blob lokal übernehmen
                    return@withContext loadChats()
                }
            }
        } catch (_: Exception) {
            // ignorieren — lokale Kopie
        } finally {
            // Runs on every path, including the early return after a successful download.
            c?.disconnect()
        }
        // Reached on a non-2xx response, a blank or unreadable blob, or any exception, and returns
        // whatever the local file holds.
        loadChats()
    }
}
