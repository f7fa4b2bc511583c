/*
 * Creates a notebook with a single page of the requested size, writes it into a new note
 * directory, and saves a thumbnail drawn from that first page. The metadata is written twice so
 * that the second copy records the thumbnail flag and file size.
 */
package com.brironor.app.data

import com.brironor.app.canvas.ThumbnailRenderer
import com.brironor.app.model.NoteMeta
import com.brironor.app.model.NotebookDocument
import com.brironor.app.model.NotebookPage
import com.brironor.app.model.PageSizeFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

internal suspend fun NoteRepository.createNotebook(title: String, folderId: String, pageSize: PageSizeFormat): NoteMeta = withContext(Dispatchers.IO) {
    val id = UUID.randomUUID().toString()
    val now = System.currentTimeMillis()
    val meta = NoteMeta(
        id = id,
        title = title,
        createdAt = now,
        modifiedAt = now,
        isRemember = false,
        isRead = false,
        folderId = folderId,
        noteType = "notebook",
        pageCount = 1
    )
    // The page size is set on both the page and the notebook, and pageCount = 1 in the metadata
    // matches this single page.
    val notebook = NotebookDocument(mutableListOf(NotebookPage(pageSize = pageSize)), pageSize)
    val dir = noteDir(notesRoot, id)
    dir.mkdirs()
    writeNotebookFile(dir, meta, notebook)

    val firstDoc = notebook.pages.first().document
    val thumb = ThumbnailRenderer.render(firstDoc, maxDimPx = 480)
    thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
    meta.hasThumbnail = true
    meta.fileSize = metaFile(dir).length()
    // Rewrite so the stored metadata carries the thumbnail flag and file size.
    writeNotebookFile(dir, meta, notebook)
    meta
}
