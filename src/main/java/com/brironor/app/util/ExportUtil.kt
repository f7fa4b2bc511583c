/*
 * Turns note documents into PNG, PDF, plain-text or Markdown output and writes the result to
 * shared storage. Canvas-style documents are drawn with DocumentRenderer's background, item,
 * stroke and text-item passes onto ARGB bitmaps whose size is capped. Those bitmaps are either
 * compressed to PNG or placed on PdfDocument pages, which are tiled at A4 size, or fitted onto one
 * A4 sheet per page. Text output is built from text items, tables, icons and the stroke count, or
 * from a TextDocument's pages. The bitmap and PDF renderers catch failures and return null, and
 * the export functions pass their bytes to saveBytes, which names and stores the file.
 */
package com.brironor.app.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.brironor.app.canvas.DocumentRenderer
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.NotebookDocument
import com.brironor.app.model.TextDocument
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Exports notes to PNG, PDF, plain text and Markdown.
 */
object ExportUtil {

    /**
     * Margin in PDF points left free on every side by fitA4 and renderTextPdf.
     */
    private const val PDF_MARGIN = 28f
    /**
     * A4 size in PDF points (1/72 inch); fitA4 swaps the long and short edges for landscape pages.
     */
    private const val A4_LONG = 842f
    private const val A4_SHORT = 595f

    /** Hard ceiling to avoid OOM when a document contains an absurd coordinate. */
    private const val MAX_PDF_PAGES = 200
    /**
     * Largest width or height any rendered bitmap may have, applied after the pixel-count cap.
     */
    private const val MAX_BITMAP_DIM = 4096
    /**
     * Cap on width × height; at 4 bytes per ARGB_8888 pixel, 16,000,000 pixels is about 64 MB.
     */
    private const val MAX_PIXELS = 16_000_000L // ~64 MB of ARGB

    /** Returns null if the document bounds are missing or not finite. */
    private fun safeBounds(doc: NoteDocument, padding: Float): RectF? {
        // A null from contentBounds is passed straight through.
        val b = DocumentRenderer.contentBounds(doc, padding) ?: return null
        // A NaN or infinite edge would make every size and scale derived from it meaningless, so
        // such bounds count as missing.
        if (!b.left.isFinite() || !b.top.isFinite() || !b.right.isFinite() || !b.bottom.isFinite()) return null
        return b
    }

    /** Render the whole document (cropped to its content) as PNG bytes, safe against huge docs. */
    fun renderPngBytes(doc: NoteDocument): ByteArray? = runCatching {
        // Because runCatching is inline, this return leaves renderPngBytes itself with null.
        val bounds = safeBounds(doc, 30f) ?: return null
        // Downscale if the document is huge so it never exceeds a sane bitmap size.
        val maxDim = 2048f
        // For example, 4000×1000 content gives min(1, 2048/4000) = 0.512 and a 2048×512 bitmap,
        // while 500×300 content keeps scale 1. The 0.05 floor can push a side past 2048, which the
        // checks below then handle.
        val scale = min(1f, maxDim / max(bounds.width(), bounds.height())).coerceAtLeast(0.05f)
        var w = (bounds.width() * scale).toInt()
        var h = (bounds.height() * scale).toInt()
        // The multiplication is done in Long so a huge width times height cannot overflow Int.
        val px = w.toLong() * h
        if (px > MAX_PIXELS) {
            // The square root shrinks both sides by the same factor, so the aspect ratio holds.
            // For example, 10000×10000 gives s = 0.4 and a 4000×4000 bitmap.
            val s = kotlin.math.sqrt(MAX_PIXELS.toFloat() / px)
            w = (w * s).toInt(); h = (h * s).toInt()
        }
        // The lower bound of 1 keeps createBitmap from getting a zero side when content is a thin
        // sliver.
        w = w.coerceIn(1, MAX_BITMAP_DIM); h = h.coerceIn(1, MAX_BITMAP_DIM)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bmp)
            // Fills the whole bitmap before any transform, so pixels outside the drawn content
            // show the document's background color.
            canvas.drawColor(doc.backgroundColor)
            // The caps above can shrink the bitmap below the scale, so drawing uses the scale the
            // bitmap really has and the content is not cropped.
            val fit = min(w / bounds.width(), h / bounds.height())
            // The translation is given in pixels, hence multiplied by fit. Applied before scale,
            // it maps content point (bounds.left, bounds.top) to pixel (0, 0).
            canvas.translate(-bounds.left * fit, -bounds.top * fit)
            canvas.scale(fit, fit)
            // The passes run in this order, so strokes paint over items and text items paint over
            // everything.
            DocumentRenderer.drawBackground(canvas, doc, bounds)
            DocumentRenderer.drawItems(canvas, doc)
            DocumentRenderer.drawStrokes(canvas, doc, null, null)
            DocumentRenderer.drawTextItems(canvas, doc)
            // The PNG bytes are the value of the try block and therefore the result of
            // runCatching.
            bitmapToPng(bmp)
        } finally {
            // Frees the bitmap's pixels after the bytes are copied out, and also when drawing
            // throws.
            bmp.recycle()
        }
    }.getOrNull()

    /** Export as PNG. Returns the saved Uri, or null on failure. */
    fun exportPng(context: Context, title: String, doc: NoteDocument): Uri? {
        // A render failure and a save failure both come back as null.
        val bytes = renderPngBytes(doc) ?: return null
        // saveBytes sanitizes the whole name, including the added extension.
        return saveBytes(context, "$title.png", "image/png", bytes)
    }

    /** Render the document into PDF bytes, or null on failure/empty. */
    fun renderPdfBytes(doc: NoteDocument): ByteArray? = runCatching {
        // Uses 40 units of padding, while the PNG and fitted-PDF paths use 30.
        val bounds = safeBounds(doc, 40f) ?: return null
        val contentW = bounds.width()
        val contentH = bounds.height()
        // Content smaller than one unit in either direction produces no PDF.
        if (contentW < 1f || contentH < 1f) return null

        val tileW = A4_SHORT
        val tileH = A4_LONG
        // Content is tiled at 1:1, one content unit per PDF point. For example, 1200×900 gives
        // cols = ceil(2.02) = 3 and rows = ceil(1.07) = 2, so 6 pages.
        val cols = ceil(contentW / tileW).toInt().coerceAtLeast(1)
        val rows = ceil(contentH / tileH).toInt().coerceAtLeast(1)
        // A grid of more than 200 tiles yields null instead of a huge PDF.
        if (cols.toLong() * rows > MAX_PDF_PAGES) return null // refuse absurd exports

        // Two pixels per unit makes a full tile 1190×1684 pixels, about 2.0 million, well under
        // both caps.
        val renderScale = 2f
        val pdf = PdfDocument()
        try {
            for (row in 0 until rows) {
                for (col in 0 until cols) {
                    // Tiles are laid out in content coordinates from the bounds' top-left corner.
                    // The last column and row can reach past bounds.right and bounds.bottom.
                    val tileLeft = bounds.left + col * tileW
                    val tileTop = bounds.top + row * tileH
                    val tileRect = RectF(tileLeft, tileTop, bounds.left + (col + 1) * tileW, bounds.top + (row + 1) * tileH)

                    // Null when the tile could not be rendered; the page is still emitted.
                    val bmp = renderTile(doc, tileRect, renderScale)

                    // Pages are numbered row by row from 1; with 3 columns, row 1, col 2 becomes
                    // page 6.
                    val pageInfo = PdfDocument.PageInfo.Builder(tileW.toInt(), tileH.toInt(), row * cols + col + 1).create()
                    val page = pdf.startPage(pageInfo)
                    val pageCanvas = page.canvas
                    // A white base means a tile that failed to render leaves a blank page instead
                    // of aborting the export.
                    pageCanvas.drawColor(Color.WHITE)
                    if (bmp != null) {
                        // A null source rectangle stretches the whole bitmap into the A4
                        // rectangle, so the 2× bitmap ends up drawn at page size.
                        pageCanvas.drawBitmap(bmp, null, Rect(0, 0, tileW.toInt(), tileH.toInt()), null)
                        // Recycling right after drawing keeps only one tile bitmap alive at a
                        // time.
                        bmp.recycle()
                    }
                    // Each page must be finished before the next startPage call.
                    pdf.finishPage(page)
                }
            }
            val out = ByteArrayOutputStream()
            // Called only after every page is finished.
            pdf.writeTo(out)
            out.toByteArray()
        } finally {
            // Releases the document's resources on success and on failure.
            pdf.close()
        }
    }.getOrNull()

    /** Export as PDF. Returns the saved Uri, or null on failure. */
    fun exportPdf(context: Context, title: String, doc: NoteDocument): Uri? {
        val bytes = renderPdfBytes(doc) ?: return null
        return saveBytes(context, "$title.pdf", "application/pdf", bytes)
    }

    /**
     * Holds the page size in points, the content-to-page scale, and the centered rectangle where
     * the content is drawn.
     */
    private data class Fit(val pageW: Int, val pageH: Int, val scale: Float, val drawLeft: Float, val drawTop: Float, val drawW: Float, val drawH: Float)

    /**
     * For example, content of 1000×500 picks landscape 842×595 with 786×539 available, giving
     * scale = min(0.786, 1.078) = 0.786, a 786×393 draw area, left 28 and top 101.
     */
    private fun fitA4(contentW: Float, contentH: Float): Fit {
        /**
         * Square content counts as landscape.
         */
        val landscape = contentW >= contentH
        val pageW = if (landscape) A4_LONG else A4_SHORT
        val pageH = if (landscape) A4_SHORT else A4_LONG
        val avail = pageW - 2 * PDF_MARGIN
        val availH = pageH - 2 * PDF_MARGIN
        /**
         * max(1f, …) avoids division by zero, and the 0.01 floor stops scale from reaching zero.
         */
        val scale = min(avail / max(1f, contentW), availH / max(1f, contentH)).coerceAtLeast(0.01f)
        val dw = contentW * scale; val dh = contentH * scale
        return Fit(pageW.toInt(), pageH.toInt(), scale, (pageW - dw) / 2f, (pageH - dh) / 2f, dw, dh)
    }

    /**
     * Renders a region of the document onto a white bitmap about targetPixelW wide, with its
     * height following the region's aspect ratio. The caller owns the bitmap and must recycle it;
     * null means drawing failed.
     */
    private fun renderRegionBitmap(doc: NoteDocument, region: RectF, targetPixelW: Float): Bitmap? {
        var bw = targetPixelW.toInt().coerceAtLeast(1)
        // For example, a 1000×500 region with a target of 2358 gives 2358×1179.
        var bh = (bw * (region.height() / max(1f, region.width()))).toInt().coerceAtLeast(1)
        val px = bw.toLong() * bh
        if (px > MAX_PIXELS) {
            val s = kotlin.math.sqrt(MAX_PIXELS.toFloat() / px)
            bw = (bw * s).toInt().coerceAtLeast(1); bh = (bh * s).toInt().coerceAtLeast(1)
        }
        // For example, 300×6000 gives s = min(13.65, 0.683) = 0.683 and 204×4096.
        if (bw > MAX_BITMAP_DIM || bh > MAX_BITMAP_DIM) {
            val s = min(MAX_BITMAP_DIM.toFloat() / bw, MAX_BITMAP_DIM.toFloat() / bh)
            bw = (bw * s).toInt().coerceAtLeast(1); bh = (bh * s).toInt().coerceAtLeast(1)
        }
        // Taken from the final bitmap width, so the full width of the region fits even after
        // capping; the height follows the same ratio up to truncation.
        val effectiveScale = bw / max(1f, region.width())
        val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        return try {
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.WHITE)
            canvas.translate(-region.left * effectiveScale, -region.top * effectiveScale)
            canvas.scale(effectiveScale, effectiveScale)
            DocumentRenderer.drawBackground(canvas, doc, region)
            DocumentRenderer.drawItems(canvas, doc)
            DocumentRenderer.drawStrokes(canvas, doc, null, null)
            DocumentRenderer.drawTextItems(canvas, doc)
            bmp
        } catch (e: Exception) {
            // The bitmap is recycled here, so the caller never receives a broken one.
            bmp.recycle(); null
        }
    }

    /** Single-page PDF where the whole canvas content is fit (scaled) onto one A4 sheet. */
    fun renderCanvasPdfFit(doc: NoteDocument): ByteArray? = runCatching {
        // The runCatching result, and any early null, is the function's return value.
        val bounds = safeBounds(doc, 30f) ?: return null
        if (bounds.width() < 1f || bounds.height() < 1f) return null
        val fit = fitA4(bounds.width(), bounds.height())
        // Renders at three pixels per PDF point of draw area, e.g. a draw width of 786 gives a
        // target of 2358 pixels.
        val bmp = renderRegionBitmap(doc, bounds, targetPixelW = fit.drawW * 3f) ?: return null
        val pdf = PdfDocument()
        try {
            // The page takes its size from the fit, so wide content gets a landscape sheet.
            val pageInfo = PdfDocument.PageInfo.Builder(fit.pageW, fit.pageH, 1).create()
            val page = pdf.startPage(pageInfo)
            page.canvas.drawColor(Color.WHITE)
            // The edges of the destination rectangle are truncated to whole points.
            page.canvas.drawBitmap(bmp, null, Rect(fit.drawLeft.toInt(), fit.drawTop.toInt(), (fit.drawLeft + fit.drawW).toInt(), (fit.drawTop + fit.drawH).toInt()), null)
            pdf.finishPage(page)
            // The bitmap and the PDF are released in the finally block, also when writing fails.
            val out = ByteArrayOutputStream(); pdf.writeTo(out); out.toByteArray()
        } finally { bmp.recycle(); pdf.close() }
    }.getOrNull()

    /** Multi-page PDF with one A4 page per text page, each rendered as a bitmap. */
    fun renderTextPdf(textDoc: TextDocument): ByteArray? = runCatching {
        val pdf = PdfDocument()
        try {
            // Width passed to TextExport.renderPageBitmap for each page.
            val renderW = 1200
            // One PDF page per entry in pages, numbered from 1.
            textDoc.pages.forEachIndexed { pageIndex, _ ->
                val pageW = A4_SHORT.toInt(); val pageH = A4_LONG.toInt(); val m = PDF_MARGIN
                val pageInfo = PdfDocument.PageInfo.Builder(pageW, pageH, pageIndex + 1).create()
                val page = pdf.startPage(pageInfo)
                page.canvas.drawColor(Color.WHITE)
                val availW = pageW - 2 * m; val availH = pageH - 2 * m
                val bmp = TextExport.renderPageBitmap(textDoc, pageIndex, renderW)
                val sw = bmp.width.toFloat(); val sh = bmp.height.toFloat()
                // For example, a 1200×1697 bitmap in the 539×786 area scales by min(0.449, 0.463)
                // = 0.449 to about 539×762. It lands at left 28 and top about 40.
                val scale = min(availW / sw, availH / sh)
                val dw = sw * scale; val dh = sh * scale
                val left = m + (availW - dw) / 2f; val top = m + (availH - dh) / 2f
                page.canvas.drawBitmap(bmp, null, Rect(left.toInt(), top.toInt(), (left + dw).toInt(), (top + dh).toInt()), null)
                // Recycled before the next page's bitmap is rendered.
                bmp.recycle()
                pdf.finishPage(page)
            }
            val out = ByteArrayOutputStream(); pdf.writeTo(out); out.toByteArray()
        } finally { pdf.close() }
    }.getOrNull()

    /** Multi-page PDF: one page per notebook page, its content fitted onto an A4 sheet. */
    fun renderNotebookPdf(nb: NotebookDocument): ByteArray? = runCatching {
        val pdf = PdfDocument()
        try {
            nb.pages.forEachIndexed { index, p ->
                val bounds = safeBounds(p.document, 30f)?.takeIf { it.width() >= 1f && it.height() >= 1f }
                val fit = bounds?.let { fitA4(it.width(), it.height()) }
                // Pages without a fit default to portrait A4.
                val pageW = fit?.pageW ?: A4_SHORT.toInt(); val pageH = fit?.pageH ?: A4_LONG.toInt()
                val pageInfo = PdfDocument.PageInfo.Builder(pageW, pageH, index + 1).create()
                val page = pdf.startPage(pageInfo)
                page.canvas.drawColor(Color.WHITE)
                if (bounds != null && fit != null) {
                    val bmp = renderRegionBitmap(p.document, bounds, targetPixelW = fit.drawW * 3f)
                    // A failed render leaves this sheet white instead of failing the whole
                    // notebook.
                    if (bmp != null) {
                        page.canvas.drawBitmap(bmp, null, Rect(fit.drawLeft.toInt(), fit.drawTop.toInt(), (fit.drawLeft + fit.drawW).toInt(), (fit.drawTop + fit.drawH).toInt()), null)
                        bmp.recycle()
                    }
                }
                pdf.finishPage(page)
            }
            val out = ByteArrayOutputStream(); pdf.writeTo(out); out.toByteArray()
        } finally { pdf.close() }
    }.getOrNull()

    /** Saves already-rendered PDF bytes to public storage. */
    fun savePdf(context: Context, title: String, bytes: ByteArray): Uri? =
        saveBytes(context, sanitizeFilename(title).let { if (it.endsWith(".pdf")) it else "$it.pdf" }, "application/pdf", bytes)

    /**
     * Renders one tile into a bitmap at deviceScale pixels per unit over the document's background
     * color. A 595×842 tile at 2 gives 1190×1684 pixels.
     */
    private fun renderTile(doc: NoteDocument, tile: RectF, deviceScale: Float): Bitmap? = runCatching {
        val w = (tile.width() * deviceScale).toInt(); val h = (tile.height() * deviceScale).toInt()
        // The multiplication is done in Long to avoid Int overflow.
        val px = w.toLong() * h
        var tw = w; var th = h
        if (px > MAX_PIXELS) { val s = kotlin.math.sqrt(MAX_PIXELS.toFloat() / px); tw = (tw * s).toInt(); th = (th * s).toInt() }
        tw = tw.coerceIn(1, MAX_BITMAP_DIM); th = th.coerceIn(1, MAX_BITMAP_DIM)
        val bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bmp)
            canvas.drawColor(doc.backgroundColor)
            // Moves the tile's top-left corner to pixel (0, 0); the translation is in pixels,
            // hence the multiplication by deviceScale.
            canvas.translate(-tile.left * deviceScale, -tile.top * deviceScale)
            canvas.scale(deviceScale, deviceScale)
            DocumentRenderer.drawBackground(canvas, doc, tile)
            DocumentRenderer.drawItems(canvas, doc)
            DocumentRenderer.drawStrokes(canvas, doc, null, null)
            DocumentRenderer.drawTextItems(canvas, doc)
            bmp
        } catch (e: Exception) { bmp.recycle(); null }
    }.getOrNull()

    // ── Text format exports ─────────────────────────────────────────────

    /**
     * Renders the document as plain text. Extracts TextItems,
     * tables, and icons as annotations. Freehand strokes are noted but not
     * convertible to text via this path.
     */
    fun documentToPlainText(doc: NoteDocument, title: String = ""): String = buildString {
        // Underlines the title with '=' of the same length, e.g. "Notes" gets "=====".
        if (title.isNotBlank()) {
            appendLine(title)
            appendLine("=".repeat(title.length))
            appendLine()
        }
        // text items sorted by y, then x (top-to-bottom reading order)
        if (doc.textItems.isNotEmpty()) {
            // Sorts by y, then x; sortedWith is stable, so items at identical positions keep their
            // list order.
            doc.textItems.sortedWith(compareBy({ it.y }, { it.x })).forEach { tx ->
                appendLine(tx.text)
            }
            // The blank separator is added only when text items were written.
            appendLine()
        }
        // tables
        doc.tableItems.forEach { t ->
            appendLine("Tabelle ${t.cols}×${t.rows} @ (${t.x.toInt()},${t.y.toInt()})")
        }
        // icons
        doc.iconItems.forEach { ic ->
            appendLine("[Icon: ${ic.glyph}]")
        }
        // freehand strokes note
        if (doc.strokes.isNotEmpty()) {
            // Only the number of strokes is written; their shapes are not exported.
            appendLine("[${doc.strokes.size} Freihand-Striche]")
        }
        // Checks the builder, so the placeholder appears only when there is no title and nothing
        // else was written; it has no trailing newline.
        if (isEmpty()) append("(leere Notiz)")
    }

    /**
     * Renders the document as Markdown. TextItems → paragraphs, tables →
     * pipe tables, icons → inline text. Freehand strokes are noted.
     */
    fun documentToMarkdown(doc: NoteDocument, title: String = ""): String = buildString {
        // Unlike the plain-text version, Markdown output stays empty when there is nothing to
        // export.
        if (title.isNotBlank()) {
            appendLine("# $title")
            appendLine()
        }
        // text items sorted by y, then x
        if (doc.textItems.isNotEmpty()) {
            // Each text item becomes its own paragraph, followed by a blank line.
            doc.textItems.sortedWith(compareBy({ it.y }, { it.x })).forEach { tx ->
                appendLine(tx.text)
                appendLine()
            }
        }
        // tables
        doc.tableItems.forEach { t ->
            val header = "| ${(1..t.cols).joinToString(" | ") { "Spalte $it" }} |"
            // Column labels are numbered from 1 because table cell contents are not exported.
            appendLine(header)
            // The separator row is what makes the lines a pipe table.
            appendLine("| ${(1..t.cols).joinToString(" | ") { "---" }} |")
            repeat(t.rows) {
                // Writes one row of blank cells per table row, e.g. "|   |   |" for two columns.
                appendLine("| ${(1..t.cols).joinToString(" | ") { " " }} |")
            }
            appendLine()
        }
        // icons
        doc.iconItems.forEach { ic ->
            appendLine("- Icon: ${ic.glyph}")
        }
        // freehand strokes
        if (doc.strokes.isNotEmpty()) {
            // Rendered as an italic blockquote line.
            appendLine("> *${doc.strokes.size} Freihand-Striche (nicht als Text exportierbar)*")
        }
    }

    /**
     * Renders a paginated text document as plain text.
     */
    fun textDocumentToPlainText(doc: TextDocument, title: String = ""): String = buildString {
        if (title.isNotBlank()) {
            appendLine(title)
            appendLine("=".repeat(title.length))
            appendLine()
        }
        // Each page gets a 1-based marker line; an empty pages list leaves only the title block.
        doc.pages.forEachIndexed { i, page ->
            appendLine("--- Seite ${i + 1} ---")
            appendLine(page)
            appendLine()
        }
    }

    /**
     * Renders a paginated text document as Markdown.
     */
    fun textDocumentToMarkdown(doc: TextDocument, title: String = ""): String = buildString {
        if (title.isNotBlank()) {
            appendLine("# $title")
            appendLine()
        }
        doc.pages.forEachIndexed { i, page ->
            appendLine("## Seite ${i + 1}")
            appendLine()
            appendLine(page)
            appendLine()
        }
    }

    /** Export text content as plain text file. Returns the saved Uri. */
    fun exportTxt(context: Context, title: String, content: String): Uri? =
        saveBytes(context, "$title.txt", "text/plain", content.toByteArray(Charsets.UTF_8))

    /** Export text content as Markdown file. Returns the saved Uri. */
    fun exportMarkdown(context: Context, title: String, content: String): Uri? =
        saveBytes(context, "$title.md", "text/markdown", content.toByteArray(Charsets.UTF_8))

    private fun bitmapToPng(bmp: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    private fun sanitizeFilename(name: String): String =
        name.replace(Regex("[/\\\\:*?\"<>|]"), "-").trim().ifEmpty { "Notiz" }

    /**
     * Saves bytes to public storage: Downloads/BriroNor for text, Documents/BriroNor for PDF,
     * Pictures/BriroNor otherwise. Returns null on failure.
     */
    private fun saveBytes(context: Context, displayName: String, mime: String, bytes: ByteArray): Uri? {
        // Sanitizing an already sanitized name changes nothing, so savePdf's earlier call does no
        // harm.
        val safeName = sanitizeFilename(displayName)
        return try {
            // Before Android Q: write the file directly into the public directory.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Text goes to Downloads, PDF to Documents and everything else to Pictures, each
                // in the same app subfolder.
                val base = when {
                    mime.startsWith("text/") -> Environment.DIRECTORY_DOWNLOADS
                    mime == "application/pdf" -> Environment.DIRECTORY_DOCUMENTS
                    else -> Environment.DIRECTORY_PICTURES
                }
                // The result of mkdirs is ignored; if the folder cannot be made, the write below
                // throws and the outer catch returns null.
                val dir = File(Environment.getExternalStoragePublicDirectory(base), "BriroNor").apply { mkdirs() }
                val f = File(dir, safeName)
                // File.outputStream truncates and overwrites an existing file of the same name.
                f.outputStream().use { it.write(bytes) }
                // Before Android Q the result is a file Uri, not a content Uri.
                return Uri.fromFile(f)
            }
            val isText = mime.startsWith("text/")
            // Text goes into the Downloads collection; other types, PDF or not, go into the
            // external Files collection.
            val collection = if (isText) {
                MediaStore.Downloads.EXTERNAL_CONTENT_URI
            } else {
                if (mime == "application/pdf") MediaStore.Files.getContentUri("external")
                else MediaStore.Files.getContentUri("external")
            }
            val relativePath = when {
                // The relative paths match the folders used on the older-Android branch above.
                isText -> Environment.DIRECTORY_DOWNLOADS + "/BriroNor"
                mime == "application/pdf" -> Environment.DIRECTORY_DOCUMENTS + "/BriroNor"
                else -> Environment.DIRECTORY_PICTURES + "/BriroNor"
            }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                // While IS_PENDING is 1, the entry stays hidden from other apps until the bytes
                // are in place.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // A failed insert yields null without writing anything.
            val uri = context.contentResolver.insert(collection, values) ?: return null
            try {
                // A null output stream also yields null.
                context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return null
            } catch (e: Exception) {
                // Remove the half-written pending entry.
                context.contentResolver.delete(uri, null, null)
                // Returns null after the pending entry has been deleted.
                return null
            }
            // Clearing IS_PENDING publishes the finished file.
            ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                .also { context.contentResolver.update(uri, it, null, null) }
            uri
        } catch (e: Exception) {
            // Any other failure, such as in insert or the older-Android file write, becomes null.
            null
        }
    }
}
