/*
 * Turns a note document into a JSON string on the IO dispatcher for export.
 */
package com.brironor.app.data

import com.brironor.app.model.NoteDocument

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NoteRepository.exportNoteJson(doc: NoteDocument): String = withContext(Dispatchers.IO) {
    Serialization.documentToJson(doc).toString()
}
