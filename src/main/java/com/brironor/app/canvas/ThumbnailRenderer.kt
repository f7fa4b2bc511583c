/*
 * Draws a document's content area, padded by 20, into a bitmap whose longer side is at most
 * maxDimPx. Layers go background, items, strokes, then text, so text ends up on top. Missing or
 * sub-pixel content yields a 1×1 bitmap.
 */
package com.brironor.app.canvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.brironor.app.model.NoteDocument
import kotlin.math.max
import kotlin.math.min

/**
 * Render a scaled bitmap of a document for use as a thumbnail.
 */
object ThumbnailRenderer {

    fun render(doc: NoteDocument, maxDimPx: Int): Bitmap {
        val bounds = DocumentRenderer.contentBounds(doc, 20f)
            ?: return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val w = bounds.width()
        val h = bounds.height()
        if (w < 1f || h < 1f) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        // The scale is capped at 1, so content is never enlarged; for example, 1000×500 content
        // with a maximum of 200 gives 0.2 and a 200×100 bitmap.
        val scale = min(1f, maxDimPx.toFloat() / max(w, h))
        val bw = max(1, (w * scale).toInt())
        val bh = max(1, (h * scale).toInt())

        val b = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.drawColor(doc.backgroundColor)
        // Translating before scaling maps the content's top-left corner to the bitmap origin.
        c.translate(-bounds.left * scale, -bounds.top * scale)
        c.scale(scale, scale)
        DocumentRenderer.drawBackground(c, doc, bounds)
        DocumentRenderer.drawItems(c, doc)
        DocumentRenderer.drawStrokes(c, doc, null, null)
        DocumentRenderer.drawTextItems(c, doc)
        return b
    }
}
