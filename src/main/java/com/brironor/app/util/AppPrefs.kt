/*
 * Stores the app's settings, PIN hash, device identifier and a capped share history in one private
 * SharedPreferences file named by PREFS, and every method opens that file by itself. Each setter
 * writes through apply(), so later reads in the same process see the new value before it reaches
 * disk. The share history is one string set of "id|title|timestamp" entries: addShare writes
 * Base64 titles and trims the set, getShares parses and sorts it, removeShare filters it by id,
 * and migrateLegacyShares rewrites older raw-title entries into the format the other three expect.
 */
package com.brironor.app.util

import android.content.Context
import android.util.Base64
import java.nio.ByteBuffer

object AppPrefs {

    /**
     * The keys below, plus the literal "share_ids" and "device_id" keys used further down, all
     * live in this one file, so renaming it makes every method read a different, empty file.
     */
    private const val PREFS = "brironor_prefs"
    private const val KEY_FINGER_PEN = "finger_pen"
    private const val KEY_PIN_HASH = "pin_hash"
    private const val KEY_BIOMETRIC = "biometric_enabled"
    private const val KEY_THEME = "theme_mode"
    private const val KEY_ACCENT = "accent_color"
    private const val KEY_SIDEBAR_COLLAPSED = "sidebar_collapsed"
    private const val KEY_VIEW_MODE = "view_mode"
    private const val KEY_SORT_OPTION = "sort_option"
    private const val KEY_SORT_DIR = "sort_direction"

    /**
     * Each boolean flag in this object reads as false until its setter has written it.
     */
    fun fingerPenEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_FINGER_PEN, false)

    fun setFingerPenEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_FINGER_PEN, enabled).apply()
    }

    /**
     * This is true once setPin has stored a hash and stays true until clearPin removes it; only
     * the hash is ever written, never the PIN.
     */
    fun hasPin(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(KEY_PIN_HASH)

    /**
     * With no stored hash this returns false for any input, including an empty PIN; otherwise the
     * candidate is hashed the same way and compared with the stored hex string.
     */
    fun verifyPin(context: Context, pin: String): Boolean {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PIN_HASH, null) ?: return false
        return stored == pinHash(pin)
    }

    fun setPin(context: Context, pin: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PIN_HASH, pinHash(pin)).apply()
    }

    fun clearPin(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_PIN_HASH).apply()
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex digits. %x treats a
     * negative Byte as unsigned, so a byte of -1 becomes "ff"; changing this encoding would make
     * every stored hash stop matching.
     */
    private fun pinHash(pin: String): String {
        val d = java.security.MessageDigest.getInstance("SHA-256")
        val bytes = pin.toByteArray(Charsets.UTF_8)
        return d.digest(bytes).joinToString("") {
            String.format("%02x", it)
        }
    }

    fun biometricEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_BIOMETRIC, false)

    fun setBiometricEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_BIOMETRIC, enabled).apply()
    }

    /**
     * Share history — stored as "noteId|base64(title)|timestamp". The title is
     * Base64-encoded so it can never contain the "|" delimiter. Entries in the
     * older raw-title format are converted by [migrateLegacyShares].
     */
    fun addShare(context: Context, id: String, title: String) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The copy is needed because the set returned by getStringSet must not be modified in
            // place, and writing back a fresh set is what records the change.
            val set = (prefs.getStringSet("share_ids", emptySet()) ?: emptySet()).toMutableSet()
            // With NO_PADDING and NO_WRAP the output holds only letters, digits, "+" and "/", so
            // "Hi" becomes "SGk" and the entry always has exactly two separators.
            val safeTitle = Base64.encodeToString(
                title.toByteArray(Charsets.UTF_8), Base64.NO_PADDING or Base64.NO_WRAP
            )
            // Sharing the same id again adds a second entry with a new timestamp instead of
            // replacing the first one; removeShare clears them all.
            set.add("$id|$safeTitle|${System.currentTimeMillis()}")
            // Keep last 50 shares — drop the oldest by the trailing timestamp.
            if (set.size > 50) {
                // Only one entry is dropped per call, which holds the set at 50 because each call
                // adds one. A row whose timestamp fails to parse counts as 0 and is dropped first.
                set.minByOrNull { it.substringAfterLast('|').toLongOrNull() ?: 0L }
                    ?.let { set.remove(it) }
            }
            // Any exception before this point is swallowed, and the stored history stays as it
            // was.
            prefs.edit().putStringSet("share_ids", set).apply()
        } catch (_: Exception) {}
    }

    /** id|title|ts list, newest first. Each entry is decoded individually so one
     *  malformed row can't fail getShares() for the rest. */
    fun getShares(context: Context): List<Triple<String, String, Long>> {
        return try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val set = prefs.getStringSet("share_ids", emptySet()) ?: emptySet()
            set.mapNotNull { entry ->
                try {
                    // An entry needs a non-empty id before the first "|" and a separate last "|",
                    // so rows such as "|x|5" or "n1|5" are skipped.
                    val firstSep = entry.indexOf('|')
                    val lastSep = entry.lastIndexOf('|')
                    if (firstSep <= 0 || lastSep <= firstSep) return@mapNotNull null
                    val id = entry.substring(0, firstSep)
                    // Everything between the first and last separators is taken as the title, so a
                    // legacy raw title such as "a|b" stays whole even before migration.
                    val encoded = entry.substring(firstSep + 1, lastSep)
                    // A timestamp that fails to parse becomes 0, which sorts the row to the end.
                    val ts = entry.substring(lastSep + 1).toLongOrNull() ?: 0L
                    if (id.isBlank()) return@mapNotNull null
                    // A title that fails to decode, or decodes to blank text, is shown as the
                    // stored string itself.
                    val title = try {
                        decodeTitle(encoded).ifBlank { encoded }
                    } catch (_: Exception) { encoded }
                    Triple(id, title, ts)
                } catch (_: Exception) { null }
            }.sortedByDescending { it.third }
        } catch (_: Exception) { emptyList() }
    }

    /** A stored share title: Base64 of UTF-8 text. Throws for anything else, such as a raw "Test". */
    private fun decodeTitle(encoded: String): String =
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.decode(encoded, Base64.NO_PADDING or Base64.NO_WRAP))).toString()

    fun removeShare(context: Context, id: String) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val set = (prefs.getStringSet("share_ids", emptySet()) ?: emptySet()).toMutableSet()
            // Matching on "$id|" removes every entry for this id, but leaves ids that merely start
            // with it, so removing "a" keeps "ab|...".
            set.removeAll { it.startsWith("$id|") }
            prefs.edit().putStringSet("share_ids", set).apply()
        } catch (_: Exception) {}
    }

    /**
     * Migration for entries written by the old storage format
     * ("id|rawTitle|ts"). Raw titles could contain "|" which made parsing
     * ambiguous (e.g. a title containing "|" would be split into 4+ parts).
     * This converts any legacy entries into the Base64 format. It is
     * idempotent (already-migrated entries are left untouched).
     */
    fun migrateLegacyShares(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A null default, unlike an empty set, lets the method return at once when no history
            // has ever been written.
            val raw = prefs.getStringSet("share_ids", null) ?: return
            var changed = false
            val migrated = mutableListOf<String>()
            for (entry in raw) {
                try {
                    // Kotlin's split with a String argument splits on the literal character, not
                    // on a regex.
                    val parts = entry.split("|")
                    when {
                        // New format: id|base64(title)|ts  -> exactly 3 parts
                        parts.size == 3 -> {
                            val id = parts[0]
                            val encoded = parts[1]
                            // An entry whose timestamp doesn't parse is left out of the migrated
                            // list.
                            val ts = parts[2].toLongOrNull() ?: continue
                            // Only re-encode if the title doesn't decode as Base64 of UTF-8 text; a
                            // raw title such as "Test" decodes as Base64, but not to UTF-8.
                            val isBase64 = runCatching { decodeTitle(encoded) }.isSuccess
                            if (!isBase64) {
                                changed = true
                                val safe = Base64.encodeToString(
                                    encoded.toByteArray(Charsets.UTF_8), Base64.NO_PADDING or Base64.NO_WRAP
                                )
                                migrated.add("$id|$safe|$ts")
                            } else {
                                migrated.add(entry)
                            }
                        }
                        // Legacy format: id|rawTitle|ts  -> >3 parts (from raw "|" in title)
                        parts.size > 3 -> {
                            changed = true
                            // For "n1|a|b|170" the id is "n1", the timestamp is 170 and the title
                            // is rejoined as "a|b". A timestamp that fails to parse is replaced
                            // with the current time.
                            val id = parts.first()
                            val ts = parts.last().toLongOrNull() ?: System.currentTimeMillis()
                            val rawTitle = parts.subList(1, parts.size - 1).joinToString("|")
                            val safe = Base64.encodeToString(
                                rawTitle.toByteArray(Charsets.UTF_8), Base64.NO_PADDING or Base64.NO_WRAP
                            )
                            migrated.add("$id|$safe|$ts")
                        }
                        // Fewer than 3 parts: kept as is
                        else -> migrated.add(entry)
                    }
                } catch (_: Exception) {}
            }
            // Writing only when something changed makes a repeat run skip the write; toSet() also
            // merges any rows that have become identical.
            if (changed) {
                prefs.edit().putStringSet("share_ids", migrated.toSet()).apply()
            }
        } catch (_: Exception) {}
    }

    fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The id is created on the first call and saved, so later calls return the same random
        // UUID.
        var id = prefs.getString("device_id", null)
        if (id == null) {
            id = java.util.UUID.randomUUID().toString()
            prefs.edit().putString("device_id", id).apply()
        }
        return id
    }

    /**
     * The elvis default covers getString's nullable return type; setThemeMode stores any string
     * unchecked, so this returns whatever was last written.
     */
    fun themeMode(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_THEME, "system") ?: "system"

    fun setThemeMode(context: Context, mode: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_THEME, mode).apply()
    }

    /**
     * The literal is a Long in Kotlin because it exceeds Int.MAX_VALUE; toInt() keeps its low 32
     * bits, which gives the negative Int that getInt stores and returns.
     */
    fun accentColor(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_ACCENT, 0xFF1F6FEB.toInt())

    fun setAccentColor(context: Context, color: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_ACCENT, color).apply()
    }

    fun sidebarCollapsed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SIDEBAR_COLLAPSED, false)

    fun setSidebarCollapsed(context: Context, collapsed: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_SIDEBAR_COLLAPSED, collapsed).apply()
    }

    /**
     * Like themeMode, the view and sort settings fall back to a fixed string when unset, and their
     * setters store any value without checking it.
     */
    fun viewMode(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_VIEW_MODE, "list") ?: "list"

    fun setViewMode(context: Context, mode: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_VIEW_MODE, mode).apply()
    }

    fun sortOption(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SORT_OPTION, "modified") ?: "modified"

    fun setSortOption(context: Context, opt: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_SORT_OPTION, opt).apply()
    }

    fun sortDirection(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SORT_DIR, "desc") ?: "desc"

    fun setSortDirection(context: Context, dir: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_SORT_DIR, dir).apply()
    }
}
