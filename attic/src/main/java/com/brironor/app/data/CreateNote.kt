/*
 * Creates an empty canvas note on the IO dispatcher. It builds the metadata, writes it with a
 * blank document into a new per-note directory, renders and saves a PNG thumbnail, then writes the
 * note file again.
 */
package com.brironor.app.data

import com.brironor.app.canvas.ThumbnailRenderer
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.NoteMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

internal suspend fun NoteRepository.createNote(title: String, folderId: String): NoteMeta = withContext(Dispatchers.IO) {
    val id = UUID.randomUUID().toString()
    val now = System.currentTimeMillis()
    val meta = NoteMeta(
        id = id,
        title = title,
        createdAt = now,
        modifiedAt = now,
        folderId = folderId,
        noteType = "canvas",
        isRemember = false,
        isRead = false
    )
    val doc = NoteDocument()
    val dir = noteDir(notesRoot, id)
    dir.mkdirs()
    writeNoteFile(dir, meta, doc)

    val thumb = ThumbnailRenderer.render(doc, maxDimPx = 480)
    thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
    // Set only after the thumbnail bytes are on disk, so the second write records the flag.
    meta.hasThumbnail = true
    writeNoteFile(dir, meta, doc)
    meta
}
