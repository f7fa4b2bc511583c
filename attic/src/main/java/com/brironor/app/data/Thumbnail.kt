/*
 * Loads a note's thumbnail bitmap from the notes or trash root on the IO dispatcher, giving null
 * when no thumbnail file exists.
 */
package com.brironor.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NoteRepository.getThumbnail(inTrash: Boolean, id: String): Bitmap? = withContext(Dispatchers.IO) {
    val root = if (inTrash) trashRoot else notesRoot
    val f = thumbFile(noteDir(root, id))
    if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null
}
