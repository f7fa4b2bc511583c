/*
 * Turns a notebook document into a JSON string on the IO dispatcher for export.
 */
package com.brironor.app.data

import com.brironor.app.model.NotebookDocument

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NoteRepository.exportNotebookJson(nb: NotebookDocument): String = withContext(Dispatchers.IO) {
    Serialization.notebookToJson(nb).toString()
}
