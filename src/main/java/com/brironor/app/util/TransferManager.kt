/*
 * Packs the notes directory, folders.json, every shared preference except the device id, and the
 * AI chats into an in-memory zip, then encrypts it, Base64-encodes it and uploads it; the returned
 * code and the same password later drive the reverse path. The zip entry names written by
 * buildPayload are the names restorePayload matches on, so both sides must change together.
 * Settings are applied while the zip is being read, but chats are buffered and saved only after
 * reading ends.
 */
package com.brironor.app.util

import android.content.Context
import android.util.Base64
import com.brironor.app.data.ServerClient
import com.brironor.app.data.ai.AiChat
import com.brironor.app.data.ai.AiMessage
import com.brironor.app.data.ai.AiRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Transfers the ENTIRE app state ("alles") between devices via a short password-protected code.
 *
 * The sending device bundles notes + folders + ALL settings + AI chat history into one zip,
 * encrypts it with [BackupManager] using the password and uploads the blob to the
 * server so a workspace is [created][ServerClient.createTransfer] under a fresh code. The receiving
 * device enters the code (+ password), downloads the blob and restores everything.
 *
 * The blob never touches the server in plaintext.
 */
object TransferManager {

    private const val PREFS_NAME = "brironor_prefs"
    /**
     * buildSettingsJson skips this key, so the receiving device keeps its own value.
     */
    private const val KEY_DEVICE_ID = "device_id" // stays per-device, never transferred

    /** Uploads the whole app ("alles") as an encrypted workspace and returns the short code. */
    suspend fun createCode(context: Context, password: String): String? = withContext(Dispatchers.IO) {
        // A blank password returns null before any zip work or network call.
        if (password.isBlank()) return@withContext null
        val payload = buildPayload(context)
        val encrypted = BackupManager.encrypt(payload, password)
        // A null response, a missing "code" field or a blank code all give null, because optString
        // returns an empty string that takeIf then rejects.
        ServerClient().createTransfer(Base64.encodeToString(encrypted, Base64.NO_WRAP))?.optString("code")?.takeIf { it.isNotBlank() }
    }

    /** Downloads + decrypts a workspace and restores everything. Returns true on success. */
    suspend fun restore(context: Context, code: String, password: String): Boolean = withContext(Dispatchers.IO) {
        if (code.isBlank() || password.isBlank()) return@withContext false
        // The code is trimmed and lowercased, so " AbC " fetches "abc".
        val b64 = ServerClient().fetchTransfer(code.trim().lowercase()) ?: return@withContext false
        // Any exception from Base64 decoding or decryption returns false before anything is
        // written locally.
        val payload = runCatching { BackupManager.decrypt(Base64.decode(b64, Base64.NO_WRAP), password) }
            .getOrElse { return@withContext false }
        // restorePayload reaches only `return true`, so false comes only from the earlier checks;
        // a zip read error propagates as an exception.
        restorePayload(context, payload)
    }

    private suspend fun buildPayload(context: Context): ByteArray {
        val bos = ByteArrayOutputStream()
        // use() closes the stream and finishes the zip before bos is read below, so the bytes form
        // a complete archive.
        ZipOutputStream(bos).use { zos ->
            // notes
            val notesDir = File(context.filesDir, "notes")
            // Entry names like "notes/a/b.md" mirror the paths under filesDir, so the generic
            // branch in restorePayload writes them back to the same place.
            if (notesDir.exists()) addFile(zos, notesDir, "notes")
            // folder metadata
            val folders = File(context.filesDir, "folders.json")
            if (folders.exists()) { zos.putNextEntry(ZipEntry("folders.json")); folders.inputStream().use { it.copyTo(zos) }; zos.closeEntry() }
            // ALL settings (device id excluded so each device keeps its own identity)
            zos.putNextEntry(ZipEntry("settings.json"))
            // Kotlin encodes these strings as UTF-8, which matches the decoding in restorePayload.
            zos.write(buildSettingsJson(context).toByteArray())
            zos.closeEntry()
            // AI chat history
            zos.putNextEntry(ZipEntry("transfer_ai_chats.json"))
            zos.write(buildAiChatsJson(context).toByteArray())
            zos.closeEntry()
        }
        return bos.toByteArray()
    }

    private fun addFile(zos: ZipOutputStream, file: File, rel: String) {
        // Directories get no entry of their own, so empty folders are not carried over. A null
        // listFiles() adds nothing.
        if (file.isDirectory) file.listFiles()?.forEach { addFile(zos, it, "$rel/${it.name}") }
        else { zos.putNextEntry(ZipEntry(rel)); file.inputStream().use { it.copyTo(zos) }; zos.closeEntry() }
    }

    private fun buildSettingsJson(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val out = JSONObject()
        for ((k, v) in prefs.all) {
            if (k == KEY_DEVICE_ID) continue
            // Each value is stored with a type tag so applySettings can call the matching putter.
            // Floats become doubles for JSON, and any other type is dropped.
            when (v) {
                is Boolean -> out.put(k, JSONObject().put("t", "b").put("v", v))
                is Int -> out.put(k, JSONObject().put("t", "i").put("v", v))
                is Long -> out.put(k, JSONObject().put("t", "l").put("v", v))
                is Float -> out.put(k, JSONObject().put("t", "f").put("v", v.toDouble()))
                is String -> out.put(k, JSONObject().put("t", "s").put("v", v))
                is Set<*> -> out.put(k, JSONObject().put("t", "set").put("v", JSONArray(v)))
                else -> Unit
            }
        }
        return out.toString()
    }

    private suspend fun buildAiChatsJson(context: Context): String {
        // Any failure while loading or serializing yields "[]". The transfer still goes ahead, and
        // the receiver then leaves its own chats untouched.
        return runCatching {
            val chats = AiRepository(context).loadChats()
            val arr = JSONArray()
            chats.forEach { c ->
                val o = JSONObject().put("id", c.id).put("title", c.title).put("createdAt", c.createdAt).put("updatedAt", c.updatedAt)
                val msgs = JSONArray()
                c.messages.forEach { m -> msgs.put(JSONObject().put("id", m.id).put("role", m.role).put("content", m.content).put("timestamp", m.timestamp)) }
                o.put("messages", msgs); arr.put(o)
            }
            arr.toString()
        }.getOrDefault("[]")
    }

    private suspend fun restorePayload(context: Context, payload: ByteArray): Boolean {
        var aiChatsJson: String? = null
        ZipInputStream(ByteArrayInputStream(payload)).use { zis ->
            var entry: ZipEntry? = zis.nextEntry
            while (entry != null) {
                when {
                    // Settings are applied as soon as their entry is read, before the remaining
                    // entries are processed.
                    entry.name == "settings.json" -> applySettings(context, zis.readBytes().toString(Charsets.UTF_8))
                    entry.name == "transfer_ai_chats.json" -> aiChatsJson = zis.readBytes().toString(Charsets.UTF_8)
                    // Every other entry is written under filesDir only when its canonical path
                    // lies inside it. Entries that fail this check are skipped without error.
                    // Existing files are overwritten, and local files missing from the zip stay.
                    isInsideDir(context.filesDir, File(context.filesDir, entry.name)) -> {
                        val outFile = File(context.filesDir, entry.name)
                        if (entry.isDirectory) outFile.mkdirs() else {
                            outFile.parentFile?.mkdirs()
                            outFile.outputStream().use { zis.copyTo(it) }
                        }
                    }
                }
                zis.closeEntry(); entry = zis.nextEntry
            }
        }
        // Chats are saved only if at least one parses, so an empty list keeps the receiver's
        // chats. Parse or save errors are swallowed.
        aiChatsJson?.let { json ->
            runCatching { val chats = parseAiChats(json); if (chats.isNotEmpty()) AiRepository(context).saveChats(chats) }
        }
        return true
    }

    private fun isInsideDir(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        // Appending the separator stops a sibling such as ".../files2" from matching the prefix
        // ".../files". The base directory itself also fails the check.
        return file.canonicalPath.startsWith(basePath + File.separator)
    }

    private fun applySettings(context: Context, json: String) {
        // Unparseable JSON changes no preferences.
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        // Keys whose value is not an object, or has an unknown tag, are ignored. Preferences
        // absent from the JSON keep their current values because the editor is never cleared.
        obj.keys().asSequence().mapNotNull { k -> obj.optJSONObject(k)?.let { k to it } }.forEach { (k, item) ->
            when (item.optString("t")) {
                "b" -> editor.putBoolean(k, item.optBoolean("v"))
                "i" -> editor.putInt(k, item.optLong("v").toInt())
                "l" -> editor.putLong(k, item.optLong("v"))
                "f" -> editor.putFloat(k, item.optDouble("v").toFloat())
                "s" -> editor.putString(k, item.optString("v"))
                "set" -> item.optJSONArray("v")?.let { a -> editor.putStringSet(k, (0 until a.length()).map { a.optString(it) }.toSet()) }
            }
        }
        // apply() commits asynchronously.
        editor.apply()
    }

    private fun parseAiChats(json: String): List<AiChat> {
        val arr = JSONArray(json)
        val out = ArrayList<AiChat>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val msgs = ArrayList<AiMessage>()
            o.optJSONArray("messages")?.let { a ->
                for (j in 0 until a.length()) { val m = a.optJSONObject(j) ?: continue; msgs.add(AiMessage(m.optString("id"), m.optString("role", "user"), m.optString("content"), m.optLong("timestamp"))) }
            }
            // Missing fields fall back to an empty id, "Neuer Chat" and timestamps of 0.
            out.add(AiChat(o.optString("id"), o.optString("title", "Neuer Chat"), msgs, o.optLong("createdAt"), o.optLong("updatedAt")))
        }
        // Newest first: a chat with updatedAt 200 comes before one with 100.
        return out.sortedByDescending { it.updatedAt }
    }
}
