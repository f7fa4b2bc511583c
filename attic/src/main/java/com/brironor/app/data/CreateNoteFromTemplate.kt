/*
 * Creates a note whose document is built from a template and titled with the template's name. It
 * follows the same sequence as a blank canvas note: write the note, save a thumbnail, then rewrite
 * it with the thumbnail flag.
 */
package com.brironor.app.data

import com.brironor.app.canvas.ThumbnailRenderer
import com.brironor.app.model.NoteMeta
import com.brironor.app.model.NoteTemplates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

internal suspend fun NoteRepository.createNoteFromTemplate(templateId: String, folderId: String): NoteMeta = withContext(Dispatchers.IO) {
    // An unknown id falls back to the first registered template instead of failing; first() throws
    // only if no templates exist.
    val template = NoteTemplates.byId(templateId) ?: NoteTemplates.all.first()
    val doc = template.create()
    val id = UUID.randomUUID().toString()
    val now = System.currentTimeMillis()
    val meta = NoteMeta(id, template.name, now, now, false, false, folderId = folderId)
    val dir = noteDir(notesRoot, id)
    dir.mkdirs()
    writeNoteFile(dir, meta, doc)
    val thumb = ThumbnailRenderer.render(doc, maxDimPx = 480)
    thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
    meta.hasThumbnail = true
    writeNoteFile(dir, meta, doc)
    meta
}
