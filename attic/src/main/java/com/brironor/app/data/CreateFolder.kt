/*
 * Creates a folder with a random UUID and one timestamp used for both time fields, then appends it
 * to the stored folder list on the IO dispatcher.
 */
package com.brironor.app.data

import com.brironor.app.model.Folder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

internal suspend fun NoteRepository.createFolder(name: String, parentId: String?): Folder = withContext(Dispatchers.IO) {
    val now = System.currentTimeMillis()
    val folder = Folder(UUID.randomUUID().toString(), name, now, parentId, now)
    writeFolders(listFolders() + folder)
    folder
}
