package com.brironor.app.data

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Global state for import requests coming in via Share Sheet / deep link.
 * Set from [handleUri] and cleared once handled via [consume].
 */
object ImportManager {

    const val KIND_NOTE = "note"
    const val KIND_PDF = "pdf"

    data class ImportRequest(
        val id: String,
        val uri: String,
        val kind: String = KIND_NOTE,
    )

    var request by mutableStateOf<ImportRequest?>(null)
        private set

    fun handleUri(uri: Uri?) {
        if (uri == null) return
        when (uri.scheme?.lowercase()) {
            "content", "file" -> request = ImportRequest(id = KIND_PDF, uri = uri.toString(), kind = KIND_PDF)
            else -> {
                val id = extractNoteId(uri) ?: return
                request = ImportRequest(id = id, uri = uri.toString())
            }
        }
    }

    fun consume() { request = null }

    /** Pulls a note id out of either a brironor:// deep link or an HTTP(S) share URL. */
    fun extractNoteId(uri: Uri?): String? {
        if (uri == null) return null
        return when (uri.scheme) {
            "brironor" -> uri.getQueryParameter("")
                ?: uri.path?.trim(*charArrayOf())?.ifBlank { null }
            "https", "http" -> {
                val host = uri.host ?: ""
                if (host != "share-host.example" && host != "www.share-host.example") null
                else {
                    val path = uri.path ?: return null
                    when {
                        path.startsWith("") ->
                            path.removePrefix("").trim(*charArrayOf()).ifBlank { null }
                        // short 7-char id directly
                        path.trim(*charArrayOf()).let {
                            it.length == 7 && it.all { c -> c in "abcdefghijkmnopqrstuvwxyz23456789" }
                        } -> path.trim(*charArrayOf())
                        // single-segment path of moderate length
                        path.count { it == '/' } == 1 && path.length in 10..30 ->
                            path.trim(*charArrayOf()).ifBlank { null }
                        else -> null
                    }
                }
            }
            else -> null
        }
    }

    /** Returns true if [id] is a 7-character short id. */
    fun isShortId(id: String): Boolean = id.length == 7 && id.all { it in "abcdefghijkmnopqrstuvwxyz23456789" }
}
