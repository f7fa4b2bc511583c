/*
 * Returns folders whose name contains the query, ignoring case, on the IO dispatcher; blank
 * queries give none.
 */
package com.brironor.app.data

import com.brironor.app.model.Folder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NoteRepository.searchFolders(query: String): List<Folder> = withContext(Dispatchers.IO) {
    if (query.isBlank()) emptyList() else listFolders().filter { it.name.contains(query, ignoreCase = true) }
}
