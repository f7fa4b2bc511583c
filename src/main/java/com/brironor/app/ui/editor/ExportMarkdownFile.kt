/*
 * Builds Markdown from a note document, writes it to a file through ExportUtil, then reports the
 * outcome to a callback.
 */
package com.brironor.app.ui.editor

import android.content.Context
import com.brironor.app.model.NoteDocument
import com.brironor.app.util.ExportUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportMarkdownFile(doc: NoteDocument, title: String, context: Context, onResult: (String) -> Unit) {
    val md = ExportUtil.documentToMarkdown(doc, title)
    val uri = ExportUtil.exportMarkdown(context, title, md)
    // A null URI turns into the text "fehlgeschlagen". The callback runs on Dispatchers.Main, so
    // it can update the UI.
    withContext(Dispatchers.Main) { onResult(uri?.toString() ?: "fehlgeschlagen") }
}
