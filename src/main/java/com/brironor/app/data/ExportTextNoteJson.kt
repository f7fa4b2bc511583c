/*
 * Turns a text document into a JSON string on the IO dispatcher for export.
 */
package com.brironor.app.data

import com.brironor.app.model.TextDocument

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NoteRepository.exportTextNoteJson(doc: TextDocument): String = withContext(Dispatchers.IO) {
    Serialization.textDocumentToJson(doc).toString()
}
