/*
 * Turns a bitmap into a canvas note whose background is that image. The photo is saved as a JPEG
 * beside the note, and the document refers to it by a relative filename and scales it to a fixed
 * canvas width. The note, a thumbnail and the updated metadata are then written in that order.
 */
package com.brironor.app.data

import android.graphics.Bitmap
import com.brironor.app.canvas.ThumbnailRenderer
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.NoteMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

internal suspend fun NoteRepository.createPhotoNote(title: String, folderId: String, bitmap: Bitmap): NoteMeta = withContext(Dispatchers.IO) {
    val id = UUID.randomUUID().toString()
    val now = System.currentTimeMillis()
    val meta = NoteMeta(id, title, now, now, false, false, folderId, "canvas")
    val dir = noteDir(notesRoot, id)
    dir.mkdirs()
    val out = ByteArrayOutputStream()
    // JPEG quality is 92 out of 100, and these bytes become the file that backgroundImagePath
    // names.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
    val filename = "background.jpg"
    File(dir, filename).writeBytes(out.toByteArray())

    val canvasWidth = 1100f
    val imageWidth = canvasWidth
    // Height keeps the photo's aspect ratio: a 2200x1600 bitmap scales by 0.5 to 1100x800.
    val imageHeight = bitmap.height * (imageWidth / bitmap.width)
    val doc = NoteDocument().apply {
        backgroundColor = 0xFFFFFFFF.toInt()
        template = BackgroundTemplate.IMAGE
        backgroundImagePath = filename
        // The decoded bitmap is kept on the document alongside its stored path.
        backgroundImage = bitmap
        backgroundImageWidth = imageWidth
        backgroundImageHeight = imageHeight
        backgroundImageOffsetX = 0f
        backgroundImageOffsetY = 0f
    }
    writeNoteFile(dir, meta, doc)

    val thumb = ThumbnailRenderer.render(doc, maxDimPx = 480)
    thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
    meta.hasThumbnail = true
    meta.fileSize = metaFile(dir).length()
    // Rewrite so the stored metadata carries the thumbnail flag and file size.
    writeNoteFile(dir, meta, doc)
    meta
}
