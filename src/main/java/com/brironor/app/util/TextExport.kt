package com.brironor.app.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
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
        canvas.drawColor(Color.WHITE)
        val sp = w / PAGE_LINE_DIVISOR
        val mx = w * PAGE_MARGIN_X_FRACTION
        val my = h * PAGE_MARGIN_Y_FRACTION
        drawTemplate(canvas, doc.template, doc.templateColor, w, h, sp, mx, my)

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

    private fun drawTemplate(c: Canvas, template: BackgroundTemplate, color: Int, w: Float, h: Float, sp: Float, mx: Float, my: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; strokeWidth = 1.2f }
        when (template) {
            BackgroundTemplate.RULED, BackgroundTemplate.BLOCK -> {
                var y = my + sp
                while (y < h - sp * 0.5f) { c.drawLine(mx, y, w - mx, y, p); y += sp }
                if (template == BackgroundTemplate.BLOCK) {
                    p.color = 0xFFE57373.toInt(); p.strokeWidth = 1.2f * 1.2f
                    c.drawLine(mx * 0.55f, my * 0.5f, mx * 0.55f, h - my * 0.5f, p)
                }
            }
            BackgroundTemplate.GRID -> {
                var x = mx; while (x < w - mx + 1f) { c.drawLine(x, my, x, h - my, p); x += sp }
                var y = my; while (y < h - my + 1f) { c.drawLine(mx, y, w - mx, y, p); y += sp }
            }
            BackgroundTemplate.DOTS -> {
                val r = sp * 0.055f
                var y = my + sp
                while (y < h - sp * 0.5f) { var x = mx; while (x < w - mx + 1f) { c.drawCircle(x, y, r, p); x += sp }; y += sp }
            }
            else -> {}
        }
    }
}
