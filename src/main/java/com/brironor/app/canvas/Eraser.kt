package com.brironor.app.canvas

import com.brironor.app.model.NoteDocument
import com.brironor.app.model.VectorStroke

/**
 * Eraser sweep over strokes and items (text / tables / icons). Returns true
 * if anything was removed. Shapes use their bounds, items their box, ink its
 * points.
 */
object Eraser {

    /**
     * Both passes always run, so a hit among strokes does not stop items from being erased in the
     * same sweep. An empty sample list removes nothing.
     */
    fun apply(
        doc: NoteDocument,
        samples: List<FloatArray>,
        radius: Float
    ): Boolean {
        if (samples.isEmpty()) return false
        var changed = false
        if (eraseStrokes(doc, samples, radius)) changed = true
        if (eraseItems(doc, samples, radius)) changed = true
        return changed
    }

    private fun eraseStrokes(doc: NoteDocument, samples: List<FloatArray>, radius: Float): Boolean {
        var changed = false
        val kept = ArrayList<VectorStroke>(doc.strokes.size)
        for (s in doc.strokes) {
            // Strokes without points are dropped whenever the list is rebuilt
            if (s.points.isEmpty()) continue
            if (!strokeHitByEraser(s, samples, radius)) kept.add(s) else changed = true
        }
        // The list is rebuilt only when something was hit, so strokes without points survive a
        // sweep that erases nothing.
        if (changed) { doc.strokes.clear(); doc.strokes.addAll(kept) }
        return changed
    }

    private fun strokeHitByEraser(stroke: VectorStroke, samples: List<FloatArray>, radius: Float): Boolean {
        if (stroke.shape != null) {
            // The bounds array is read as x, y, width, height, which is the order rectNearPath
            // takes.
            val b = stroke.bounds()
            return Geometry.rectNearPath(b[0], b[1], b[2], b[3], samples, radius)
        }
        // Ink is hit when any stroke point lies within radius of any sample. Only the sample
        // points are compared, not the segments between them. Squared distances avoid a square
        // root.
        val r2 = radius * radius
        for (p in stroke.points) {
            for (q in samples) {
                val dx = p.x - q[0]; val dy = p.y - q[1]
                if (dx * dx + dy * dy <= r2) return true
            }
        }
        return false
    }

    private fun eraseItems(doc: NoteDocument, samples: List<FloatArray>, radius: Float): Boolean {
        var changed = false
        // Iterating over a copy lets items be removed from the live list inside the loop.
        for (t in doc.textItems.toList()) {
            val m = DocumentRenderer.textMetrics(t.text, t.textSize, t.maxWidth)
            if (Geometry.rectNearPath(t.x, DocumentRenderer.textTop(t), m[0], m[1], samples, radius)) {
                doc.textItems.remove(t)
                changed = true
            }
        }
        for (t in doc.tableItems.toList()) {
            if (Geometry.rectNearPath(t.x, t.y, t.w, t.h, samples, radius)) {
                doc.tableItems.remove(t)
                changed = true
            }
        }
        // Icons are positioned by their centre
        for (i in doc.iconItems.toList()) {
            if (Geometry.rectNearPath(i.x - i.size / 2, i.y - i.size / 2, i.size, i.size, samples, radius)) {
                doc.iconItems.remove(i)
                changed = true
            }
        }
        return changed
    }
}
