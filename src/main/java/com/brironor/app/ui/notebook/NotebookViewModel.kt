/*
 * Holds the editing state of one multi-page notebook and connects the page list, the attached
 * canvas view and persistence. Loading starts when the object is created; until it finishes, the
 * notebook is null and every page operation returns early. Page edits change the shared page list,
 * bump a version counter, select the affected page on the canvas and then ask for a delayed save.
 * Canvas edits reach the same delayed save through the view's dirty callback. Sharing saves,
 * serializes and renders the notebook, then uploads it or updates it on the server and records the
 * returned id.
 */
package com.brironor.app.ui.notebook

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brironor.app.NotesApp
import com.brironor.app.canvas.InfiniteCanvasView
import com.brironor.app.data.ServerClient
import com.brironor.app.data.Serialization
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.CanvasController
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.NoteMeta
import com.brironor.app.model.NotebookDocument
import com.brironor.app.model.NotebookPage
import com.brironor.app.util.AppPrefs
import com.brironor.app.util.ExportUtil
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NotebookViewModel(private val noteId: String) : ViewModel() {
    var meta by mutableStateOf<NoteMeta?>(null)
    var notebook by mutableStateOf<NotebookDocument?>(null)
    var currentPageIndex by mutableStateOf(0)
    var title by mutableStateOf("")
    var loading by mutableStateOf(true)
    val controller = CanvasController()
    var showPagePreview by mutableStateOf(true)
    // Bumped whenever the page list changes, so readers of pages see adds, copies and deletes.
    private var pagesVersion by mutableIntStateOf(0)

    private var canvasRef: WeakReference<InfiniteCanvasView>? = null
    private var saveJob: Job? = null

    /**
     * Runs on viewModelScope, so the fields are filled after the constructor returns, and
     * `loading` turns false only once the notebook and its meta are set.
     */
    init {
        viewModelScope.launch {
            val loaded = NotesApp.repo.loadNotebook(noteId)
            meta = loaded.meta
            notebook = loaded.notebook
            title = loaded.meta.title
            loading = false
        }
    }

    /**
     * getOrNull returns null for an index outside the list instead of throwing.
     */
    val currentPage: NotebookPage? get() = notebook?.pages?.getOrNull(currentPageIndex)
    val currentDoc: NoteDocument? get() = currentPage?.document
    /**
     * Builds a new list of page documents on each read.
     */
    val pages: List<NoteDocument> get() = pagesVersion.let { notebook?.pages?.map { it.document } ?: emptyList() }

    fun togglePreviewRail() { showPagePreview = !showPagePreview }

    /**
     * Keeps only a weak reference, so a destroyed view can be collected; every call below that
     * reaches the view silently does nothing once it is gone.
     */
    fun attachCanvas(view: InfiniteCanvasView) {
        canvasRef = WeakReference(view)
        view.onDirty = { scheduleSave() }
    }

    /**
     * Debounces saves: each call cancels the pending timer, so a burst of edits is written once,
     * 700 ms after the last edit. saveNow starts its own coroutine, so cancelling a timer that has
     * already fired does not stop a write that is in progress.
     */
    fun scheduleSave() {
        saveJob?.cancel()
        saveJob = viewModelScope.launch { delay(700); saveNow() }
    }

    /**
     * Copies the current title into meta before writing, so the stored title matches the field
     * even when only `title` was changed.
     */
    fun saveNow() {
        val nb = notebook ?: return
        val m = meta ?: return
        viewModelScope.launch {
            m.title = title
            NotesApp.repo.saveNotebook(m, nb)
        }
    }

    fun onTitleChange(t: String) { title = t; meta?.title = t; scheduleSave() }

    // ---- Pages ----
    fun selectPage(index: Int) {
        // For a null or empty notebook the range is 0..-1, which is empty, so every index is
        // rejected.
        if (index !in 0..(notebook?.pages?.size ?: 0) - 1) return
        currentPageIndex = index
        val view = canvasRef?.get()
        val doc = currentDoc
        if (view != null && doc != null) {
            view.document = doc
            // Begrenzung auf die Seite nur, wenn die Seite ein Hintergrundbild hat.
            view.boundedToPage = (doc.backgroundImagePath != null)
            view.invalidateExternal()
            view.fitToPage()
        }
    }

    /**
     * The new page has a white background, is added at the end and becomes the current page.
     */
    fun addPage(template: BackgroundTemplate = BackgroundTemplate.NONE) {
        val nb = notebook ?: return
        val pageDoc = NoteDocument().apply {
            this.template = template
            backgroundColor = Color.WHITE
        }
        val page = NotebookPage(template = template, document = pageDoc)
        nb.pages.add(page)
        pagesVersion++
        selectPage(nb.pages.lastIndex)
        scheduleSave()
    }

    /**
     * Uses deepCopy so that later strokes on the copy leave the source page unchanged. The copy is
     * inserted right after the source and then selected.
     */
    fun duplicatePage(index: Int) {
        val nb = notebook ?: return
        if (index !in nb.pages.indices) return
        val src = nb.pages[index]
        val copy = NotebookPage(
            template = src.template,
            templateColor = src.templateColor,
            pageSize = src.pageSize,
            document = src.document.deepCopy(),
        )
        nb.pages.add(index + 1, copy)
        pagesVersion++
        selectPage(index + 1)
        scheduleSave()
    }

    fun deletePage(index: Int) {
        val nb = notebook ?: return
        // Never deletes the last remaining page.
        if (nb.pages.size <= 1) return
        if (index !in nb.pages.indices) return
        nb.pages.removeAt(index)
        pagesVersion++
        selectPage((index - 1).coerceAtLeast(0).coerceAtMost(nb.pages.lastIndex))
        scheduleSave()
    }

    fun movePage(from: Int, to: Int) {
        val nb = notebook ?: return
        if (from !in nb.pages.indices || to !in nb.pages.indices) return
        val p = nb.pages.removeAt(from)
        // `to` indexes the list after the removal. Moving 0 to 2 in three pages leaves two pages,
        // and inserting at 2 appends the page, so it ends up last.
        nb.pages.add(to, p)
        pagesVersion++
        selectPage(to)
        scheduleSave()
    }

    fun setTemplateForCurrent(template: BackgroundTemplate) {
        val doc = currentDoc ?: return
        // Records undo state before the change, so undo can bring back the previous template. The
        // template is stored on both the document and the page.
        canvasRef?.get()?.captureUndoForExternalChange()
        doc.template = template
        currentPage?.template = template
        canvasRef?.get()?.invalidateExternal()
        scheduleSave()
    }

    fun toolbarChanged() {
        canvasRef?.get()?.invalidate()
    }

    fun undo() = canvasRef?.get()?.undo()
    fun redo() = canvasRef?.get()?.redo()
    fun zoomIn() = canvasRef?.get()?.zoomIn()
    fun zoomOut() = canvasRef?.get()?.zoomOut()
    fun fitContent() = canvasRef?.get()?.fitToPage()

    /**
     * Server-Link erzeugen: speichert, lädt das ganze Notizbuch hoch und gibt
     * Link und Server-ID per Callback zurück. Link null = Teilen fehlgeschlagen.
     */
    fun shareNote(context: Context, onResult: (String?, String?) -> Unit) {
        // The order is save, serialize, render, then upload. The PNG of the first page and the PDF
        // are optional: a render failure gives null instead of stopping the share.
        viewModelScope.launch {
            saveNow()
            // Dem gerade gestarteten Speichern etwas Zeit geben.
            delay(300)
            val nb = notebook ?: return@launch
            val safeTitle = title.ifBlank { "Notizbuch" }
            val json = withContext(Dispatchers.IO) {
                Serialization.notebookToJson(nb).toString()
            }
            val wrapped = JSONObject().apply {
                // The serialized notebook is sent nested under the "notebook" key.
                put("notebook", JSONObject(json))
            }.toString()
            val screenPng = withContext(Dispatchers.IO) {
                runCatching {
                    ExportUtil.renderPngBytes(
                        nb.pages.firstOrNull()?.document ?: NoteDocument()
                    )
                }.getOrNull()
            }
            val pdfBytes = withContext(Dispatchers.IO) {
                runCatching { ExportUtil.renderNotebookPdf(nb) }.getOrNull()
            }
            var serverId = meta?.collabId
            var link: String? = null
            // If the re-upload fails, finalId keeps the old server id while the link stays null.
            var finalId = serverId
            try {
                if (serverId.isNullOrBlank()) {
                    // An upload counts as successful only if it returns a non-blank id that can
                    // then be fetched. Otherwise the link stays null and nothing is stored.
                    val id = ServerClient().uploadNote(safeTitle, wrapped, screenPng, pdfBytes).optString("id", "")
                    // Nur als Erfolg werten, wenn die Notiz danach abrufbar ist.
                    if (id.isNotBlank() && runCatching { ServerClient().fetchNoteData(id) }.isSuccess) {
                        finalId = id
                        serverId = id
                        meta?.collabId = id
                        withContext(Dispatchers.IO) {
                            NotesApp.repo.setCollabId(noteId, id)
                        }
                        AppPrefs.addShare(NotesApp.appContext, id, safeTitle)
                        link = "https://notes.example/n/$id"
                    }
                } else {
                    // Vorhandene ID: Inhalt aktualisieren; ist die Notiz danach
                    // nicht abrufbar, neu hochladen.
                    val updateOk = runCatching {
                        ServerClient().updateNoteData(serverId!!, wrapped, screenPng, pdfBytes)
                    }.isSuccess
                    val exists = runCatching { ServerClient().fetchNoteData(serverId!!) }.isSuccess
                    if (updateOk && exists) {
                        AppPrefs.addShare(NotesApp.appContext, serverId!!, safeTitle)
                        link = "https://notes.example/n/$serverId"
                    } else {
                        val newId = ServerClient().uploadNote(safeTitle, wrapped, screenPng, pdfBytes).optString("id", "")
                        if (newId.isNotBlank() && runCatching { ServerClient().fetchNoteData(newId) }.isSuccess) {
                            finalId = newId
                            serverId = newId
                            meta?.collabId = newId
                            withContext(Dispatchers.IO) {
                                NotesApp.repo.setCollabId(noteId, newId)
                            }
                            AppPrefs.addShare(NotesApp.appContext, newId, safeTitle)
                            link = "https://notes.example/n/$newId"
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("BriroNor", "share notebook failed", e)
            }
            onResult(link, finalId)
        }
    }

    /** Saves the current page as PNG (Pictures/BriroNor); null on failure. */
    fun exportCurrentImage(onResult: (Uri?) -> Unit) {
        // Reports null at once, without starting a coroutine, when there is no current page.
        val doc = currentDoc ?: return onResult(null)
        viewModelScope.launch {
            onResult(withContext(Dispatchers.IO) { ExportUtil.exportPng(NotesApp.appContext, title.ifBlank { "Notizbuch" }, doc) })
        }
    }

    /** Saves the whole notebook as PDF (Documents/BriroNor); null on failure. */
    fun exportNotebookPdf(onResult: (Uri?) -> Unit) {
        val nb = notebook ?: return onResult(null)
        viewModelScope.launch {
            onResult(withContext(Dispatchers.IO) {
                // When the PDF render returns null, savePdf is skipped and the result is null.
                ExportUtil.renderNotebookPdf(nb)?.let { ExportUtil.savePdf(NotesApp.appContext, title.ifBlank { "Notizbuch" }, it) }
            })
        }
    }

    /** Share link as [ShareLinkResult]; its url is null when sharing failed. */
    fun createShareLink(onResult: (ShareLinkResult) -> Unit) =
        shareNote(NotesApp.appContext) { link, id -> onResult(ShareLinkResult(link, id)) }

    override fun onCleared() {
        // Sicherstellen, dass die letzten Änderungen persistiert sind. viewModelScope is already
        // cancelled here, so the write runs in GlobalScope and can't be cancelled.
        val nb = notebook ?: return
        val m = meta ?: return
        m.title = title
        // Reads the repo before launching, so the write does not depend on this object after it
        // has been cleared.
        val repo = NotesApp.repo
        GlobalScope.launch(Dispatchers.IO + NonCancellable) { repo.saveNotebook(m, nb) }
    }
}

/**
 * Pairs the share url, which is null when sharing failed, with the server id, which can still be
 * set when only the url is null.
 */
data class ShareLinkResult(val url: String?, val shareId: String?)
