/*
 * Deletes a note's background image off the main thread; a null path gives null, otherwise the
 * result of File.delete.
 */
package com.brironor.app.data

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NoteRepository.deleteBackgroundImage(relativePath: String?, noteId: String): Boolean? =
    withContext(Dispatchers.IO) {
        if (relativePath == null) return@withContext null
        File(noteDir(notesRoot, noteId), relativePath).delete()
    }
