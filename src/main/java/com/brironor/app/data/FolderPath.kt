/*
 * Returns the folders from the top ancestor down to the given folder, or empty for null.
 */
package com.brironor.app.data

import com.brironor.app.model.Folder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NoteRepository.getFolderPath(folderId: String?): List<Folder> = withContext(Dispatchers.IO) {
    if (folderId == null) return@withContext emptyList()
    val all = listFolders()
    val map = all.associateBy { it.id }
    val path = mutableListOf<Folder>()
    var current: String? = folderId
    // Stops on a parent cycle instead of looping forever
    val visited = mutableSetOf<String>()
    while (current != null && current !in visited) {
        visited += current
        // An unknown id ends the walk early.
        val folder = map[current] ?: break
        // Prepending keeps the root first: starting at C under B under A gives [A,B,C].
        path.add(0, folder)
        current = folder.parentId
    }
    path
}
