/*
 * Holds the editor state for one note and connects the Compose UI, the attached canvas view and
 * the notes repository. Loading starts in init and fills document, meta and title as Compose
 * state; until it finishes, document edits and saves return early. Tool and style changes go
 * straight to the controller of the weakly held canvas view and are dropped when no view is
 * attached. Canvas edits trigger a debounced save, background imports decode and store an image
 * before changing the document, and sharing uploads or updates the note on the server before
 * reporting a link.
 */
package com.brironor.app.ui.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brironor.app.NotesApp
import com.brironor.app.canvas.InfiniteCanvasView
import com.brironor.app.data.ServerClient
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.CanvasController
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.NoteMeta
import com.brironor.app.model.ShapeKind
import com.brironor.app.model.Tool
import com.brironor.app.util.AppPrefs
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * noteId is fixed for the instance and keys every repository call, including loading, background
 * image storage and the collab id.
 */
class EditorViewModel(private val noteId: String) : ViewModel() {

    var document by mutableStateOf<NoteDocument?>(null)
    var meta by mutableStateOf<NoteMeta?>(null)
    var loading by mutableStateOf(true)
    var title by mutableStateOf("")

    /**
     * insertText, insertIcon, addFormula and addGraph read sizes and colours from this instance,
     * while the update methods write to the controller of the attached canvas view.
     */
    val controller = CanvasController()

    /**
     * load only touches properties declared above this block; properties declared below are
     * initialised after init, and viewModelScope may start the coroutine before its first
     * suspension point.
     */
    init {
        load()
    }

    var isCollaborating by mutableStateOf(false)
    var lastSyncLabel by mutableStateOf<String?>(null)

    /**
     * Held weakly so this ViewModel does not keep a destroyed view alive; every use goes through
     * get() and becomes a no-op once the view is gone.
     */
    var canvasRef: WeakReference<InfiniteCanvasView>? = null
    /**
     * Only the pending debounce job is kept, so a new scheduleSave can cancel the previous one.
     */
    private var saveJob: Job? = null

    private fun load() {
        viewModelScope.launch {
            loading = true
            // document stays null and loading true until this returns, so callers that need the
            // document return early until then.
            val loaded = NotesApp.repo.loadDocument(noteId)
            document = loaded.doc
            meta = loaded.meta
            title = loaded.meta.title
            loading = false
        }
    }

    fun onTitleChange(t: String) {
        title = t
        // Also written into meta, because saves and shares read the title from meta rather than
        // from the title state.
        meta?.title = t
    }

    fun setCanvasView(view: InfiniteCanvasView) {
        canvasRef = WeakReference(view)
    }

    /**
     * Each of these setters does nothing when no view is attached or the view has been collected.
     */
    fun updateTool(tool: Tool) { canvasRef?.get()?.controller?.tool = tool }
    fun updatePenColor(color: Int) { canvasRef?.get()?.controller?.penColor = color }
    fun updatePenWidth(width: Float) { canvasRef?.get()?.controller?.penWidth = width }
    fun updateHighlighterColor(color: Int) { canvasRef?.get()?.controller?.highlighterColor = color }
    fun updateHighlighterWidth(width: Float) { canvasRef?.get()?.controller?.highlighterWidth = width }
    fun updateEraserSize(size: Float) { canvasRef?.get()?.controller?.eraserSize = size }
    fun updateFingerDrawing(enabled: Boolean) { canvasRef?.get()?.controller?.fingerDrawing = enabled }
    fun updateShapeKind(kind: ShapeKind) { canvasRef?.get()?.controller?.shapeKind = kind }
    fun updateTableSize(rows: Int, cols: Int) {
        canvasRef?.get()?.controller?.tableRows = rows
        canvasRef?.get()?.controller?.tableCols = cols
    }
    fun updateTextSize(size: Float) { canvasRef?.get()?.controller?.textSize = size }
    fun updateTextColor(color: Int) { canvasRef?.get()?.controller?.textColor = color }
    fun updateIconGlyph(glyph: String) { canvasRef?.get()?.controller?.iconGlyph = glyph }
    fun updateIconSize(size: Float) { canvasRef?.get()?.controller?.iconSize = size }
    fun updateFormulaText(text: String) { canvasRef?.get()?.controller?.formulaText = text }
    fun updateGraphFunction(fn: String) { canvasRef?.get()?.controller?.graphFunction = fn }
    fun togglePresentationMode() {
        // Returns without toggling when no canvas is attached, so the mode is never flipped on a
        // missing controller.
        val ctl = canvasRef?.get()?.controller ?: return
        ctl.presentationMode = !ctl.presentationMode
    }
    fun updateLaser(x: Float, y: Float) {
        canvasRef?.get()?.controller?.laserX = x
        canvasRef?.get()?.controller?.laserY = y
    }

    /**
     * Unlike setCanvasView, this also routes the view's onDirty callback into scheduleSave, so
     * only views attached here trigger autosave.
     */
    fun attachCanvas(view: InfiniteCanvasView) {
        canvasRef = WeakReference(view)
        view.onDirty = { scheduleSave() }
    }

    /**
     * Debounces saves: dirty marks at 0 ms and 500 ms cancel the first job, so a single save
     * starts at about 1200 ms.
     */
    fun scheduleSave() {
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(700)
            saveNow()
        }
    }

    /**
     * Does nothing before loading finishes; persistNote runs in its own coroutine, so cancelling
     * saveJob after the delay has passed no longer stops a save.
     */
    fun saveNow() {
        val doc = document ?: return
        val m = meta ?: return
        viewModelScope.launch {
            persistNote(m, doc)
        }
    }

    fun toolbarChanged() {
        canvasRef?.get()?.invalidate()
    }

    fun zoomIn() = canvasRef?.get()?.zoomIn()
    fun zoomOut() = canvasRef?.get()?.zoomOut()
    fun fitContent() = canvasRef?.get()?.fitContent()

    fun importBackgroundImage(context: Context, uri: Uri) {
        viewModelScope.launch {
            // Decoding runs on IO; a null result ends the coroutine before anything is stored or
            // changed.
            val bmp = withContext(Dispatchers.IO) { decodeSampledUri(context, uri) } ?: return@launch
            val bytes = withContext(Dispatchers.IO) { encodeBackgroundPng(bmp) }
            val filename = NotesApp.repo.saveBackgroundImage(noteId, bytes, "image/png")
            val doc = document ?: return@launch
            // Undo is captured before any field changes, so one undo step restores the previous
            // background and template.
            canvasRef?.get()?.captureUndoForExternalChange()
            doc.backgroundImage = bmp
            doc.backgroundImagePath = filename
            // Hintergrund auf Notiz-Breite skalieren (Seitenbreite ~1100); Höhe proportional.
            val targetWidth = 1100f
            // Example: a 2200 x 1600 image gives s = 0.5, so it is placed at 1100 x 800 with its
            // top-left corner at the origin.
            val s = targetWidth / bmp.width
            doc.backgroundImageWidth = targetWidth
            doc.backgroundImageHeight = bmp.height * s
            doc.backgroundImageOffsetX = 0f
            doc.backgroundImageOffsetY = 0f
            doc.template = BackgroundTemplate.IMAGE
            canvasRef?.get()?.invalidateExternal()
            canvasRef?.get()?.fitContent()
        }
    }

    /**
     * Same flow as importBackgroundImage, but the bitmap is the rendered first page of a PDF.
     */
    fun importPdfBackground(context: Context, uri: Uri) {
        viewModelScope.launch {
            val bmp = withContext(Dispatchers.IO) { renderPdfFirstPage(context, uri) } ?: return@launch
            val bytes = withContext(Dispatchers.IO) { encodeBackgroundPng(bmp) }
            val filename = NotesApp.repo.saveBackgroundImage(noteId, bytes, "image/png")
            val doc = document ?: return@launch
            canvasRef?.get()?.captureUndoForExternalChange()
            doc.backgroundImage = bmp
            doc.backgroundImagePath = filename
            // Hintergrund auf Notiz-Breite skalieren (Seitenbreite ~1100); Höhe proportional.
            val targetWidth = 1100f
            val s = targetWidth / bmp.width
            doc.backgroundImageWidth = targetWidth
            doc.backgroundImageHeight = bmp.height * s
            doc.backgroundImageOffsetX = 0f
            doc.backgroundImageOffsetY = 0f
            doc.template = BackgroundTemplate.IMAGE
            canvasRef?.get()?.invalidateExternal()
            canvasRef?.get()?.fitContent()
        }
    }

    /**
     * Any exception inside runCatching, including a rethrown renderer failure, yields null, so
     * callers see only a bitmap or null.
     */
    private fun renderPdfFirstPage(context: Context, uri: Uri): Bitmap? {
        // Erste Seite in doppelter Auflösung auf Weiß rendern, danach auf max. 3000 px begrenzen.
        return runCatching {
            val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: return null
            // Closes the descriptor if the renderer cannot be created, then rethrows so
            // runCatching turns the failure into null.
            val renderer = try { PdfRenderer(pfd) } catch (e: Exception) { pfd.close(); throw e }
            // A PDF with no pages releases both resources and returns null instead of opening page
            // 0.
            if (renderer.pageCount == 0) {
                renderer.close()
                pfd.close()
                return null
            }
            val page = renderer.openPage(0)
            val scale = 2
            var bmp = Bitmap.createBitmap(page.width * scale, page.height * scale, Bitmap.Config.ARGB_8888)
            // page.render draws only the page content, so the white fill gives uncovered areas a
            // paper background instead of transparency.
            Canvas(bmp).drawColor(Color.WHITE)
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            page.close()
            renderer.close()
            pfd.close()
            // Example: a 2000 x 1000 page renders at 4000 x 2000, ratio 0.75 scales it to 3000 x
            // 1500, and the large bitmap is recycled.
            if (bmp.width > 3000 || bmp.height > 3000) {
                val ratio = 3000f / maxOf(bmp.width, bmp.height)
                val w = (bmp.width * ratio).toInt()
                val h = (bmp.height * ratio).toInt()
                val scaled = Bitmap.createScaledBitmap(bmp, w, h, true)
                bmp.recycle()
                bmp = scaled
            }
            bmp
        }.getOrNull()
    }

    /**
     * The undo snapshot is taken before the path is cleared, and rel is read first so the stored
     * file can still be found for deletion.
     */
    fun removeBackgroundImage() {
        val doc = document ?: return
        canvasRef?.get()?.captureUndoForExternalChange()
        val rel = doc.backgroundImagePath
        doc.backgroundImagePath = null
        doc.backgroundImage = null
        doc.template = BackgroundTemplate.NONE
        // Deletion runs asynchronously; the view is redrawn at once without waiting for it.
        viewModelScope.launch {
            NotesApp.repo.deleteBackgroundImage(noteId, rel)
        }
        canvasRef?.get()?.invalidateExternal()
    }

    /**
     * A content stream cannot be rewound, so the URI is opened once to read the bounds and again
     * to decode.
     */
    private fun decodeSampledUri(context: Context, uri: Uri): Bitmap? {
        // Zwei-Pass: Grenzen lesen, dann mit inSampleSize dekodieren (RAM-schonend).
        val input = context.contentResolver.openInputStream(uri) ?: return null
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeStream(input, null, opts)
        input.close()
        var sample = 1
        // inSampleSize doubles until both sides fit in 2000 px: 5000 x 3000 needs 2 (2500 x 1500),
        // then 4 (1250 x 750).
        while (opts.outWidth / sample > 2000 || opts.outHeight / sample > 2000) sample *= 2

        val input2 = context.contentResolver.openInputStream(uri) ?: return null
        val decode = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return input2.use { BitmapFactory.decodeStream(it, null, decode) }
    }

    /**
     * Same two-pass sampling as decodeSampledUri, but from a byte array with a caller-chosen
     * limit, so no reopening is needed.
     */
    private fun decodeSampled(bytes: ByteArray, maxDim: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        while (opts.outWidth / sample > maxDim || opts.outHeight / sample > maxDim) sample *= 2
        val decode = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decode)
    }

    fun undo() = canvasRef?.get()?.undo()
    fun redo() = canvasRef?.get()?.redo()
    /**
     * Computed from the canvas on every read and false when no canvas is attached.
     */
    val canUndo get() = canvasRef?.get()?.canUndo() ?: false
    val canRedo get() = canvasRef?.get()?.canRedo() ?: false

    fun insertText(x: Float, y: Float, text: String) {
        canvasRef?.get()?.addTextItem(x, y, text, controller.textSize, controller.textColor)
        canvasRef?.get()?.invalidate()
    }

    fun insertIcon(x: Float, y: Float, glyph: String) {
        canvasRef?.get()?.addIconItem(x, y, glyph, controller.iconSize)
        canvasRef?.get()?.invalidate()
    }

    /**
     * Formulas are inserted as plain text items using the same size and colour as insertText.
     */
    fun addFormula(x: Float, y: Float, formula: String) {
        canvasRef?.get()?.addTextItem(x, y, formula, controller.textSize, controller.textColor)
        canvasRef?.get()?.invalidate()
    }

    /**
     * The function string is placed as a text item, just like addFormula.
     */
    fun addGraph(x: Float, y: Float, func: String) {
        canvasRef?.get()?.addTextItem(x, y, func, controller.textSize, controller.textColor)
        canvasRef?.get()?.invalidate()
    }

    fun deleteSelection() {
        canvasRef?.get()?.deleteSelection()
    }

    fun setPaperColor(color: Int) {
        val doc = document ?: return
        // Undo capture comes before the colour change, and invalidateExternal follows it so the
        // view redraws the new paper.
        canvasRef?.get()?.captureUndoForExternalChange()
        doc.backgroundColor = color
        canvasRef?.get()?.invalidateExternal()
    }

    fun setTemplate(template: BackgroundTemplate, color: Int, scale: Float) {
        val doc = document ?: return
        canvasRef?.get()?.captureUndoForExternalChange()
        doc.template = template
        doc.templateColor = color
        doc.templateScale = scale
        canvasRef?.get()?.invalidateExternal()
    }

    /**
     * Only flips local state: the label shows the connecting text while collaboration is on and is
     * cleared when it is turned off.
     */
    fun toggleCollaboration(context: Context) {
        isCollaborating = !isCollaborating
        if (isCollaborating) lastSyncLabel = "Verbinde…" else lastSyncLabel = null
    }

    val collabId: String? get() = meta?.collabId

    fun shareNote(context: Context, onResult: (link: String?, collabId: String?) -> Unit) {
        viewModelScope.launch {
            val doc = document ?: return@launch
            val safeTitle = meta?.title ?: "Notiz"
            // JSON, PNG and PDF are all prepared on IO before any network call, so every upload
            // path sends the same snapshot.
            val json = withContext(Dispatchers.IO) { encodeNoteJson(doc) }
            val png = withContext(Dispatchers.IO) { renderNotePng(doc) }
            val pdf = withContext(Dispatchers.IO) { renderNotePdf(doc) }
            var serverId = meta?.collabId
            var link: String? = null
            var finalId = serverId
            try {
                // A null or blank collab id means the note was never shared, so it is uploaded as
                // new.
                if (serverId.isNullOrBlank()) {
                    // Noch nicht geteilt: hochladen und nur bei abrufbarer neuer ID übernehmen.
                    val resp = ServerClient().uploadNote(safeTitle, json, png, pdf)
                    val id = resp.optString("id", "")
                    if (!id.isBlank()) {
                        // A new id is only adopted if it can be fetched back; otherwise meta, the
                        // repository and the share list stay unchanged and link stays null.
                        val verifyOk = runCatching { ServerClient().fetchNoteData(id) }.isSuccess
                        if (verifyOk) {
                            finalId = id
                            serverId = id
                            meta?.collabId = id
                            withContext(Dispatchers.IO) { NotesApp.repo.setCollabId(noteId, id) }
                            AppPrefs.addShare(NotesApp.appContext, id, safeTitle)
                            link = "https://share.example/n/$id"
                        }
                    }
                } else {
                    // Bestehende Freigabe aktualisieren; wenn das scheitert, neu hochladen.
                    val updateOk = runCatching { ServerClient().updateNoteData(serverId!!, json, png, pdf) }.isSuccess
                    // The existing share is kept only if both the update and a fetch succeed;
                    // otherwise the note is uploaded again and the new id replaces the old one.
                    val servedOk = runCatching { ServerClient().fetchNoteData(serverId!!) }.isSuccess
                    if (updateOk && servedOk) {
                        AppPrefs.addShare(NotesApp.appContext, serverId!!, safeTitle)
                        link = "https://share.example/n/$serverId"
                    } else {
                        val resp = ServerClient().uploadNote(safeTitle, json, png, pdf)
                        val newId = resp.optString("id", "")
                        if (!newId.isBlank()) {
                            val verifyOk = runCatching { ServerClient().fetchNoteData(newId) }.isSuccess
                            if (verifyOk) {
                                finalId = newId
                                serverId = newId
                                meta?.collabId = newId
                                withContext(Dispatchers.IO) { NotesApp.repo.setCollabId(noteId, newId) }
                                AppPrefs.addShare(NotesApp.appContext, newId, safeTitle)
                                link = "https://share.example/n/$newId"
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions outside the runCatching calls, such as a failing uploadNote, are
                // logged here so onResult is still called.
                Log.e("BriroNor", "share note failed", e)
            }
            // link is null whenever no id was verified; finalId then keeps the previous collab id,
            // or null if there was none.
            onResult(link, finalId)
        }
    }

    /**
     * Returns without calling onResult when no document is loaded; exportTxtFile runs in a
     * Dispatchers.IO coroutine.
     */
    fun exportTxt(context: Context, onResult: (String) -> Unit) {
        val doc = document ?: return
        val safeTitle = meta?.title ?: "Notiz"
        viewModelScope.launch(Dispatchers.IO) {
            exportTxtFile(doc, safeTitle, context, onResult)
        }
    }

    /**
     * Same as exportTxt, but writes Markdown through exportMarkdownFile.
     */
    fun exportMarkdown(context: Context, onResult: (String) -> Unit) {
        val doc = document ?: return
        val safeTitle = meta?.title ?: "Notiz"
        viewModelScope.launch(Dispatchers.IO) {
            exportMarkdownFile(doc, safeTitle, context, onResult)
        }
    }

    /**
     * viewModelScope is already cancelled when onCleared runs, so the final save is launched in
     * GlobalScope with NonCancellable, using the results of deepCopy and copy instead of the live
     * objects.
     */
    override fun onCleared() {
        val doc = document ?: return
        val m = meta ?: return
        val snapshot = doc.deepCopy()
        val metaCopy = m.copy()
        val repo = NotesApp.repo
        GlobalScope.launch(Dispatchers.IO + NonCancellable) {
            persistOnCleared(repo, metaCopy, snapshot)
        }
    }
}
