/*
 * Builds plain text from a note document, writes it to a file through ExportUtil, then reports the
 * outcome to a callback.
 */
package com.brironor.app.ui.editor

import android.content.Context
import com.brironor.app.model.NoteDocument
import com.brironor.app.util.ExportUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportTxtFile(doc: NoteDocument, title: String, context: Context, onResult: (String) -> Unit) {
    val txt = ExportUtil.documentToPlainText(doc, title)
    val uri = ExportUtil.exportTxt(context, title, txt)
    // A null URI turns into the text "fehlgeschlagen". The callback runs on Dispatchers.Main, so
    // it can update the UI.
    withContext(Dispatchers.Main) { onResult(uri?.toString() ?: "fehlgeschlagen") }
}
