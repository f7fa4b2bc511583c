/*
 * Returns notes whose title contains the query, ignoring case, read on the IO dispatcher; blank
 * queries yield nothing.
 */
package com.brironor.app.data

import com.brironor.app.model.NoteMeta

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NoteRepository.searchAll(query: String): List<NoteMeta> = withContext(Dispatchers.IO) {
    if (query.isBlank()) emptyList() else readMetas(notesRoot).filter { it.title.contains(query, ignoreCase = true) }
}
