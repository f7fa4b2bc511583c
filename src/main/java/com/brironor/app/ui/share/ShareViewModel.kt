/*
 * Rebuilds the share list from entries saved in shared preferences. Each entry is parsed into a
 * ShareItem, and the result is exposed newest first as observable Compose state.
 */
package com.brironor.app.ui.share

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.brironor.app.NotesApp

class ShareViewModel : ViewModel() {
    var shares by mutableStateOf<List<ShareItem>>(emptyList())
        private set

    fun refresh() {
        val context = NotesApp.appContext
        val prefs = context.getSharedPreferences("brironor_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getStringSet("share_ids", emptySet()) ?: emptySet()
        // Entries are stored as "id|base64(title)|timestamp"
        shares = raw.mapNotNull { entry ->
            val sep1 = entry.indexOf('|')
            val sep2 = entry.lastIndexOf('|')
            // The id ends at the first bar and the timestamp starts after the last bar, so an
            // entry without both is dropped.
            if (sep1 <= 0 || sep2 <= sep1) return@mapNotNull null
            val id = entry.substring(0, sep1)
            val enc = entry.substring(sep1 + 1, sep2)
            // A missing or non-numeric timestamp becomes 0, which sorts the entry last.
            val ts = entry.substring(sep2 + 1).toLongOrNull() ?: 0L
            // If the middle part is not valid Base64, its raw text is shown as the title.
            val title = try {
                Base64.decode(enc, Base64.NO_PADDING or Base64.NO_WRAP).toString(Charsets.UTF_8)
            } catch (_: Exception) { enc }
            if (id.isBlank()) return@mapNotNull null
            ShareItem(id, title, "https://share-host.example/n/$id", ts)
        }.sortedByDescending { it.createdAt }
    }
}
