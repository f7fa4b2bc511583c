/*
 * Draws a note document onto an Android Canvas in document coordinates: an optional background
 * image, a ruled, block, grid or dot template, tables, icons, wrapped text, and freehand or shape
 * strokes. One scratch Paint serves every routine, so each sets the style, colour and width it
 * needs, and anything it leaves unset carries over from the previous draw; concurrent callers
 * would interfere through that shared Paint. contentBounds measures text through textMetrics,
 * which repeats drawTextItem's wrapping and 1.3 line height, so measured boxes match drawn text.
 * Freehand stroke paths can be reused from a caller-owned cache keyed by stroke id and point
 * count.
 */
package com.brironor.app.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.IconCatalog
import com.brironor.app.model.IconItem
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.ShapeKind
import com.brironor.app.model.StrokeTool
import com.brironor.app.model.TableItem
import com.brironor.app.model.TextItem
import com.brironor.app.model.VectorStroke

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Shared drawing routines for note documents; everything is drawn in document coordinates.
 */
object DocumentRenderer {

    // Scratch paint reused across calls.
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Bounding rect (document coords) of every piece of content, padded, or null. */
    fun contentBounds(doc: NoteDocument, padding: Float): RectF? {
        // The start values are extremes, so the first finite box replaces all four edges, and has
        // records that at least one box was added.
        var has = false
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        fun grow(l: Float, t: Float, r: Float, b: Float) {
            // A box with any NaN or infinite edge is skipped whole, so one bad item cannot turn
            // the whole result infinite or NaN.
            if (!l.isFinite() || !t.isFinite() || !r.isFinite() || !b.isFinite()) return
            if (l < minX) minX = l
            if (t < minY) minY = t
            if (r > maxX) maxX = r
            if (b > maxY) maxY = b
            has = true
        }
        for (s in doc.strokes) {
            if (s.points.isEmpty()) continue
            val b = s.bounds()
            // bounds() is read as left, top, width, height, so the right and bottom edges are the
            // origin plus the size.
            grow(b[0], b[1], b[0] + b[2], b[1] + b[3])
        }
        for (t in doc.textItems) {
            // The box uses the same top, wrapping and line height as drawTextItem, so bounds and
            // drawing agree.
            val m = textMetrics(t.text, t.textSize, t.maxWidth)
            // Empty text measures 0 by 0, so it still adds the single point (x, y - textSize) to
            // the bounds.
            grow(t.x, textTop(t), t.x + m[0], textTop(t) + m[1])
        }
        for (t in doc.tableItems) grow(t.x, t.y, t.x + t.w, t.y + t.h)
        for (i in doc.iconItems) {
            // Icons are centred on (x, y); size 40 at (100, 100) spans 80 to 120 on both axes.
            grow(i.x - i.size / 2, i.y - i.size / 2, i.x + i.size / 2, i.y + i.size / 2)
        }
        // The image counts only when a path is set and its width is positive; its height is not
        // checked here.
        if (doc.backgroundImagePath != null && doc.backgroundImageWidth > 0f) {
            grow(doc.backgroundImageOffsetX, doc.backgroundImageOffsetY,
                doc.backgroundImageOffsetX + doc.backgroundImageWidth,
                doc.backgroundImageOffsetY + doc.backgroundImageHeight)
        }
        // No finite box was added, for example in an empty document.
        if (!has) return null
        return RectF(minX - padding, minY - padding, maxX + padding, maxY + padding)
    }

    /** Top of a text item's box: drawTextItem puts the first baseline at y, one text size lower. */
    fun textTop(t: TextItem): Float = t.y - t.textSize

    /** Width/height of [text] when wrapped at [maxWidth] (no wrap when not positive). */
    fun textMetrics(text: String, textSize: Float, maxWidth: Float): FloatArray {
        if (text.isEmpty()) return floatArrayOf(0f, 0f)
        paint.textSize = textSize
        val lineH = textSize * 1.3f
        var widest = 0f
        var lines = 0
        // Each newline-separated line is measured on its own, and a blank line still counts as one
        // line of zero width.
        for (raw in text.split("\n")) {
            if (raw.isEmpty()) { lines++; continue }
            // Wrapping runs only when the whole line is too wide; otherwise it is one line at its
            // full width.
            if (maxWidth > 0f && paint.measureText(raw) > maxWidth) {
                var start = 0; var i = 0; var lastSpace = -1
                while (i < raw.length) {
                    // w is the width of the run from start through i inclusive, measured afresh at
                    // each character.
                    val ch = raw[i]; val w = paint.measureText(raw, start, i + 1)
                    if (ch == ' ') lastSpace = i
                    if (w > maxWidth) {
                        // The break goes at the last space in the current run if one lies after
                        // start; otherwise it goes at the overflowing character, which then begins
                        // the next line.
                        val breakAt = if (lastSpace > start) lastSpace else i
                        // A lone character wider than maxWidth at the start of a run is passed
                        // over without being counted, just as drawTextItem passes over it without
                        // drawing it.
                        if (breakAt == start) { start = i + 1; i++; continue }
                        // With maxWidth 100 and 15-unit characters, "aaaa bbbb" overflows at i = 6
                        // (width 105), breaks at the space (index 4), records "aaaa" at 60 and
                        // resumes at 5.
                        lines++; widest = maxOf(widest, paint.measureText(raw, start, breakAt))
                        // Skip the space at a word break; a mid-word break keeps its character.
                        start = if (breakAt == lastSpace) breakAt + 1 else breakAt; lastSpace = -1
                    }
                    i++
                }
                // Whatever follows the last break forms the final line, "bbbb" in the example,
                // giving 2 lines.
                if (start < raw.length) { lines++; widest = maxOf(widest, paint.measureText(raw, start, raw.length)) }
            } else { lines++; widest = maxOf(widest, paint.measureText(raw)) }
        }
        // Height is the line count times 1.3 × textSize; 2 lines at size 20 give 52.
        return floatArrayOf(widest, lines * lineH)
    }

    // ---------- background ----------

    fun drawBackground(canvas: Canvas, doc: NoteDocument, viewport: RectF) {
        // Background image first (so the template draws on top).
        doc.backgroundImage?.let { img ->
            val l = doc.backgroundImageOffsetX; val t = doc.backgroundImageOffsetY
            val r = l + doc.backgroundImageWidth; val b = t + doc.backgroundImageHeight
            // The image is drawn only when a path is set and its rect overlaps the viewport; a
            // null source rect stretches the whole bitmap to fill that rect.
            if (doc.backgroundImagePath != null && r > viewport.left && b > viewport.top && l < viewport.right && t < viewport.bottom) {
                // The shared paint may still hold a translucent colour from the last stroke.
                paint.alpha = 255
                canvas.drawBitmap(img, null, RectF(l, t, r, b), paint)
            }
        }
        // The base spacing is 22 units scaled by templateScale; scale 1.5 gives 33, and BLOCK
        // doubles it.
        val spacing = 22f * doc.templateScale
        // Templates not listed here add nothing beyond the image.
        when (doc.template) {
            BackgroundTemplate.RULED -> drawRuled(canvas, doc.templateColor, viewport, spacing)
            BackgroundTemplate.BLOCK -> drawBlock(canvas, doc.templateColor, viewport, spacing * 2f)
            BackgroundTemplate.GRID -> {
                drawRuled(canvas, doc.templateColor, viewport, spacing)
                drawColumns(canvas, doc.templateColor, viewport, spacing)
            }
            BackgroundTemplate.DOTS -> drawDots(canvas, doc.templateColor, viewport, spacing)
            else -> Unit
        }
    }

    private fun drawRuled(canvas: Canvas, color: Int, vp: RectF, spacing: Float) {
        // Spacing below 1 draws nothing, which avoids dividing by zero and drawing a huge number
        // of lines.
        if (spacing < 1f) return
        paint.color = color; paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f
        // Indices round outward from the viewport, and lines sit on multiples of spacing from the
        // document origin, so they stay put while panning; top 50, bottom 120 and spacing 22 give
        // k 2 to 6, that is y 44 to 132.
        val k0 = floor(vp.top / spacing).toInt(); val k1 = ceil(vp.bottom / spacing).toInt()
        for (k in k0..k1) {
            val y = k * spacing
            canvas.drawLine(vp.left, y, vp.right, y, paint)
        }
    }

    private fun drawBlock(canvas: Canvas, color: Int, vp: RectF, spacing: Float) {
        if (spacing < 1f) return
        val k0 = floor(vp.top / spacing).toInt(); val k1 = ceil(vp.bottom / spacing).toInt()
        paint.color = color; paint.style = Paint.Style.STROKE
        for (k in k0..k1) {
            val y = k * spacing
            // Lines with an even index are thicker; Kotlin's % gives -1 for negative odd k, so the
            // alternation also holds above the origin.
            paint.strokeWidth = if (k % 2 == 0) 2.5f else 1.5f
            canvas.drawLine(vp.left, y, vp.right, y, paint)
        }
    }

    private fun drawColumns(canvas: Canvas, color: Int, vp: RectF, spacing: Float) {
        if (spacing < 1f) return
        paint.color = color; paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f
        val k0 = floor(vp.left / spacing).toInt(); val k1 = ceil(vp.right / spacing).toInt()
        for (k in k0..k1) {
            val x = k * spacing
            canvas.drawLine(x, vp.top, x, vp.bottom, paint)
        }
    }

    private fun drawDots(canvas: Canvas, color: Int, vp: RectF, spacing: Float) {
        if (spacing < 1f) return
        paint.color = color; paint.style = Paint.Style.FILL
        val kx0 = floor(vp.left / spacing).toInt(); val kx1 = ceil(vp.right / spacing).toInt()
        val ky0 = floor(vp.top / spacing).toInt(); val ky1 = ceil(vp.bottom / spacing).toInt()
        // The dot radius is fixed and does not follow templateScale.
        val r = 2.2f
        for (kx in kx0..kx1) for (ky in ky0..ky1) {
            canvas.drawCircle(kx * spacing, ky * spacing, r, paint)
        }
    }

    // ---------- items ----------

    /** Tables and icons only; text items are drawn by [drawTextItems]. */
    fun drawItems(canvas: Canvas, doc: NoteDocument) {
        // Icons are drawn after tables, so they appear on top where the two overlap.
        for (t in doc.tableItems) drawTableItem(canvas, t)
        for (i in doc.iconItems) drawIconItem(canvas, i)
    }

    /** Draws every text item of [doc]. */
    fun drawTextItems(canvas: Canvas, doc: NoteDocument) {
        for (t in doc.textItems) drawTextItem(canvas, t)
    }

    fun drawTableItem(canvas: Canvas, t: TableItem) {
        paint.style = Paint.Style.STROKE; paint.strokeWidth = t.lineWidth; paint.color = t.lineColor
        val left = t.x; val top = t.y; val right = t.x + t.w; val bottom = t.y + t.h
        // A table under 1 unit wide or high draws nothing, not even its border.
        if (t.w < 1f || t.h < 1f) return
        canvas.drawRect(RectF(left, top, right, bottom), paint)
        // Cells are equal; w 300 with 3 columns puts inner lines at x + 100 and x + 200, and the
        // border supplies the outer edges.
        val cw = t.w / t.cols; val rh = t.h / t.rows
        for (c in 1 until t.cols) { val x = left + c * cw; canvas.drawLine(x, top, x, bottom, paint) }
        for (r in 1 until t.rows) { val y = top + r * rh; canvas.drawLine(left, y, right, y, paint) }
    }

    /** Vector glyphs from [IconCatalog]; a glyph not in the catalog falls back to text. */
    fun drawIconItem(canvas: Canvas, i: IconItem) {
        // A null result means the glyph has no vector path, so the text fallback below is used.
        val path = IconCatalog.pathFor(i.glyph)
        if (path != null) {
            paint.style = Paint.Style.FILL; paint.color = 0xFF444444.toInt()
            val box = RectF(i.x - i.size / 2f, i.y - i.size / 2f, i.x + i.size / 2f, i.y + i.size / 2f)
            val b = RectF(); path.computeBounds(b, true)
            // A path with zero width or height draws nothing, which avoids dividing by zero in the
            // scale.
            if (b.width() > 0f && b.height() > 0f) {
                canvas.save()
                // The smaller ratio keeps the aspect ratio inside the box; a 24 by 12 path in a 48
                // box gives s = 2 and draws 48 by 24.
                val s = minOf(box.width() / b.width(), box.height() / b.height())
                // Transforms apply last-first: the path's centre moves to the origin, is scaled,
                // then moves to the box centre.
                canvas.translate(box.centerX(), box.centerY())
                canvas.scale(s, s)
                canvas.translate(-b.centerX(), -b.centerY())
                canvas.drawPath(path, paint)
                canvas.restore()
            }
            return
        }
        paint.textSize = i.size; paint.color = 0xFF111111.toInt()
        paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.LEFT
        // The baseline sits on the box bottom and the text starts at its left edge; the glyph
        // width is not measured, so wide text can reach past the box.
        canvas.drawText(i.glyph, i.x - i.size / 2f, i.y + i.size / 2f, paint)
    }

    /** Text item, wrapped at its max width when that is positive. */
    fun drawTextItem(canvas: Canvas, t: TextItem) {
        if (t.text.isEmpty()) return
        paint.textSize = t.textSize; paint.color = t.color
        paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.LEFT
        val lineH = t.textSize * 1.3f
        // y is the baseline of the first line, which is why textTop subtracts one text size.
        var y = t.y
        for (raw in t.text.split("\n")) {
            if (raw.isEmpty()) { y += lineH; continue }
            if (t.maxWidth > 0f && paint.measureText(raw) > t.maxWidth) {
                var start = 0; var i = 0; var lastSpace = -1
                while (i < raw.length) {
                    val w = paint.measureText(raw, start, i + 1); val ch = raw[i]
                    if (ch == ' ') lastSpace = i
                    if (w > t.maxWidth) {
                        val breakAt = if (lastSpace > start) lastSpace else i
                        if (breakAt == start) { start = i + 1; i++; continue }
                        // Draws only the characters from start up to breakAt; the character at
                        // breakAt is left for the next line.
                        canvas.drawText(raw, start, breakAt, t.x, y, paint)
                        // Skip the space at a word break; a mid-word break keeps its character.
                        y += lineH; start = if (breakAt == lastSpace) breakAt + 1 else breakAt; lastSpace = -1
                    }
                    i++
                }
                if (start < raw.length) { canvas.drawText(raw, start, raw.length, t.x, y, paint); y += lineH }
            } else { canvas.drawText(raw, t.x, y, paint); y += lineH }
        }
    }

    // ---------- strokes ----------

    /** Highlighter strokes first, then pen strokes, then the in-progress [active] stroke if any. */
    fun drawStrokes(canvas: Canvas, doc: NoteDocument, cache: HashMap<Long, Pair<Int, Path>>?, active: VectorStroke?) {
        // Two passes put every highlighter under every pen whatever the list order; strokes with
        // any other tool are not drawn from the document.
        for (s in doc.strokes) if (s.tool == StrokeTool.HIGHLIGHTER) drawStroke(canvas, cache, s)
        for (s in doc.strokes) if (s.tool == StrokeTool.PEN) drawStroke(canvas, cache, s)
        // The in-progress stroke goes last, on top, whatever its tool, and also uses the cache
        // when one is given.
        active?.let { drawStroke(canvas, cache, it) }
    }

    fun drawStroke(canvas: Canvas, cache: HashMap<Long, Pair<Int, Path>>?, stroke: VectorStroke) {
        if (stroke.points.isEmpty()) return
        // Geometric shapes are drawn from their end points, not via the stroke path.
        if (stroke.shape != null) { drawShape(canvas, stroke); return }
        // A cached path is reused only while the stroke's point count is unchanged; otherwise it
        // is rebuilt and stored under the stroke id.
        val path = if (cache != null) {
            val cached = cache[stroke.id]
            if (cached != null && cached.first == stroke.points.size) cached.second
            else StrokeGeometry.buildStrokePath(stroke).also { cache[stroke.id] = stroke.points.size to it }
        } else StrokeGeometry.buildStrokePath(stroke)
        // The path is filled, not stroked, so the stroke's width has to come from the path's own
        // geometry.
        paint.style = Paint.Style.FILL
        paint.color = stroke.color
        canvas.drawPath(path, paint)
    }

    private fun drawShape(canvas: Canvas, stroke: VectorStroke) {
        // Only the first and last points shape the figure; a one-point stroke has a equal to b.
        val a = stroke.points.first(); val b = stroke.points.last()
        paint.color = stroke.color
        when (stroke.shape) {
            ShapeKind.LINE, ShapeKind.RECT, ShapeKind.OVAL, ShapeKind.TRIANGLE -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = stroke.baseWidth
                // Cap and join stay set on the shared paint for later draws.
                paint.strokeCap = Paint.Cap.ROUND
                paint.strokeJoin = Paint.Join.ROUND
                val p = Path()
                when (stroke.shape) {
                    ShapeKind.LINE -> { p.moveTo(a.x, a.y); p.lineTo(b.x, b.y) }
                    // min and max order the corners, so dragging in any direction gives a valid
                    // rect.
                    ShapeKind.RECT -> p.addRect(RectF(min(a.x, b.x), min(a.y, b.y), max(a.x, b.x), max(a.y, b.y)), Path.Direction.CW)
                    ShapeKind.OVAL -> p.addOval(RectF(min(a.x, b.x), min(a.y, b.y), max(a.x, b.x), max(a.y, b.y)), Path.Direction.CW)
                    ShapeKind.TRIANGLE -> {
                        val l = min(a.x, b.x); val r = max(a.x, b.x); val t = min(a.y, b.y); val bo = max(a.y, b.y)
                        // The apex is at the top centre and the base lies along the bottom,
                        // whatever the drag direction.
                        p.moveTo((l + r) / 2f, t); p.lineTo(r, bo); p.lineTo(l, bo); p.close()
                    }
                    else -> Unit
                }
                canvas.drawPath(p, paint)
            }
            ShapeKind.ARROW -> {
                val dx = b.x - a.x; val dy = b.y - a.y
                val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                // Arrows under 1 unit long draw nothing, which keeps the unit vector below from
                // dividing by zero.
                if (len < 1f) return
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = stroke.baseWidth
                paint.strokeCap = Paint.Cap.ROUND
                val shaft = Path(); shaft.moveTo(a.x, a.y); shaft.lineTo(b.x, b.y)
                canvas.drawPath(shaft, paint)
                // Filled arrowhead.
                val headLen = (stroke.baseWidth * 3f).coerceAtLeast(10f)
                val headWidth = headLen * 0.55f
                // The unit direction (ux, uy) and its perpendicular (px, py) place the two back
                // corners headWidth either side of the point headLen behind the tip.
                val ux = dx / len; val uy = dy / len
                val px = -uy; val py = ux
                val tip = b
                val base = Pair(b.x - ux * headLen, b.y - uy * headLen)
                val w1 = Pair(base.first + px * headWidth, base.second + py * headWidth)
                val w2 = Pair(base.first - px * headWidth, base.second - py * headWidth)
                paint.style = Paint.Style.FILL
                val head = Path()
                head.moveTo(tip.x, tip.y); head.lineTo(w1.first, w1.second); head.lineTo(w2.first, w2.second); head.close()
                canvas.drawPath(head, paint)
            }
            else -> Unit
        }
    }
}
