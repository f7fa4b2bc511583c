package com.brironor.app.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas as ComposeCanvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.PageSizeFormat
import com.brironor.app.model.TextDocument
import java.io.ByteArrayOutputStream

/**
 * Feste Zeilengeometrie des Textblatt-Editors: Zeilenabstand = Seitenbreite / PAGE_LINE_DIVISOR,
 * Schriftgröße = Zeilenabstand * LINE_FONT_FACTOR.
 */
const val PAGE_LINE_DIVISOR = 26
const val LINE_FONT_FACTOR = 0.55f

/** Horizontale Seitenränder (9 % der Seitenbreite). */
const val PAGE_MARGIN_X_FRACTION = 0.09f
/** Oberer und unterer Seitenrand (7 % der Seitenhöhe). */
const val PAGE_MARGIN_Y_FRACTION = 0.07f

/**
 * Draws text document pages as the text editor shows them: the page template behind text whose
 * first baseline sits on the first template line, one line per line spacing, wrapped at the
 * margins.
 */
object TextExport {

    fun pageAspectRatio(size: PageSizeFormat): Float = size.widthMm / size.heightMm

    fun renderPageBitmap(doc: TextDocument, pageIndex: Int, widthPx: Int): Bitmap {
        val w = widthPx.toFloat()
        val h = w / pageAspectRatio(doc.pageSize)
        val bmp = Bitmap.createBitmap(widthPx, h.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(android.graphics.Color.WHITE)
        val sp = w / PAGE_LINE_DIVISOR
        val mx = w * PAGE_MARGIN_X_FRACTION
        val my = h * PAGE_MARGIN_Y_FRACTION
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, ComposeCanvas(canvas), Size(w, h)) {
            drawTextPageTemplate(doc.template, doc.templateColor)
        }

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF111111.toInt(); textSize = sp * LINE_FONT_FACTOR }
        val maxWidth = w - 2 * mx
        var baseline = my + sp
        for (line in wrap(doc.pages.getOrNull(pageIndex).orEmpty(), paint, maxWidth)) {
            if (baseline > h - my) break
            canvas.drawText(line, mx, baseline, paint)
            baseline += sp
        }
        return bmp
    }

    /** The first page as PNG. */
    fun renderPngBytes(doc: TextDocument): ByteArray? {
        val bmp = renderPageBitmap(doc, 0, 1200)
        return try {
            ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        } finally { bmp.recycle() }
    }

    fun renderPdfBytes(doc: TextDocument): ByteArray? = ExportUtil.renderTextPdf(doc)

    /** Splits [text] at line breaks, then breaks each line where it would pass [maxWidth]. */
    private fun wrap(text: String, paint: Paint, maxWidth: Float): List<String> {
        val out = mutableListOf<String>()
        for (para in text.split('\n')) {
            var rest = para
            do {
                val n = paint.breakText(rest, true, maxWidth, null).coerceAtLeast(1)
                // Where the line is too long, it breaks at the last space inside the part that fits.
                val cut = if (n < rest.length) rest.lastIndexOf(' ', n).takeIf { it > 0 } ?: n else rest.length
                out += rest.take(cut)
                rest = rest.drop(cut).trimStart(' ')
            } while (rest.isNotEmpty())
        }
        return out
    }
}

/** The text page's template over the whole draw area, as the editor shows it and the export draws it. */
fun DrawScope.drawTextPageTemplate(template: BackgroundTemplate, templateColor: Int) {
    // NONE and IMAGE draw nothing on this canvas.
    if (template == BackgroundTemplate.NONE || template == BackgroundTemplate.IMAGE) return
    val w = size.width
    val h = size.height
    val sp = w / PAGE_LINE_DIVISOR
    val mx = w * PAGE_MARGIN_X_FRACTION
    val my = h * PAGE_MARGIN_Y_FRACTION
    val c = Color(templateColor)
    val stroke = 1.2f
    when (template) {
        BackgroundTemplate.RULED -> {
            // RULED lines begin one spacing below the top margin, which matches the first text
            // baseline. The loop stops once a line would fall within half a spacing of the
            // bottom edge.
            var y = my + sp
            while (y < h - sp * 0.5f) { drawLine(c, Offset(mx, y), Offset(w - mx, y), stroke); y += sp }
        }
        BackgroundTemplate.BLOCK -> {
            var y = my + sp
            while (y < h - sp * 0.5f) { drawLine(c, Offset(mx, y), Offset(w - mx, y), stroke); y += sp }
            val rc = Color(0xFFE57373)                                     // Rot für Rand-Stripe
            // The red margin line sits at 55 % of the left margin and runs from half the top
            // margin to half the bottom margin.
            drawLine(rc, Offset(mx * 0.55f, my * 0.5f), Offset(mx * 0.55f, h - my * 0.5f), stroke * 1.2f)
        }
        BackgroundTemplate.GRID -> {
            // The +1f tolerance absorbs float drift from repeated additions, so the last line
            // at w - mx is still drawn. GRID starts at the margin itself rather than one
            // spacing below it.
            var x = mx; while (x < w - mx + 1f) { drawLine(c, Offset(x, my), Offset(x, h - my), stroke); x += sp }
            var y = my; while (y < h - my + 1f) { drawLine(c, Offset(mx, y), Offset(w - mx, y), stroke); y += sp }
        }
        BackgroundTemplate.DOTS -> {
            // The dot radius scales with spacing, for example 40 px spacing gives a radius of
            // 2.2 px. Dots sit on the same rows as RULED lines, and their columns run from mx
            // to w - mx.
            val r = sp * 0.055f
            var y = my + sp
            while (y < h - sp * 0.5f) { var x = mx; while (x < w - mx + 1f) { drawCircle(c, r, Offset(x, y)); x += sp }; y += sp }
        }
        else -> { }
    }
}
