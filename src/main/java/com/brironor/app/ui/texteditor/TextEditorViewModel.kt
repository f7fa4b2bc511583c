/*
 * Holds the editable state of one text note of one or more pages, loads it from the repository
 * once at creation and writes it back through a debounced save. Every editing method changes the
 * Compose state, then calls scheduleSave, which cancels any pending save and runs saveNow after
 * 800 ms; saveNow does nothing until meta is loaded. Sharing saves, then builds JSON, a PNG and a
 * PDF off the main thread and uploads them, while the export methods write plain text or Markdown
 * files. onCleared writes the document one last time outside viewModelScope.
 */
package com.brironor.app.ui.texteditor

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brironor.app.NotesApp
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.NoteMeta
import com.brironor.app.model.PageSizeFormat
import com.brironor.app.model.TextDocument
import com.brironor.app.data.Serialization
import com.brironor.app.data.ServerClient
import com.brironor.app.util.AppPrefs
import com.brironor.app.util.ExportUtil
import com.brironor.app.util.TextExport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TextEditorViewModel(private val noteId: String) : ViewModel() {

    /**
     * Stays true until the load in init has filled every field below.
     */
    var loading by mutableStateOf(true); private set
    var meta by mutableStateOf<NoteMeta?>(null); private set
    var title by mutableStateOf(""); private set
    /**
     * Starts with one empty page; init replaces an empty loaded list with one blank page, and
     * removePage never drops the last one.
     */
    val pages: SnapshotStateList<String> = mutableStateListOf("")
    var pageSize by mutableStateOf(PageSizeFormat.A4); private set
    var template by mutableStateOf(BackgroundTemplate.RULED); private set
    var templateColor by mutableStateOf(0xFFB0BEC5.toInt()); private set

    private var saveJob: Job? = null

    init {
        viewModelScope.launch {
            val loaded = NotesApp.repo.loadTextDocument(noteId)
            meta = loaded.meta
            title = loaded.meta.title
            pageSize = loaded.doc.pageSize
            template = loaded.doc.template
            templateColor = loaded.doc.templateColor
            pages.clear()
            pages.addAll(loaded.doc.pages.ifEmpty { listOf("") })
            loading = false
        }
    }

    /**
     * toMutableList copies the pages, so edits after this call do not change a document already
     * handed to a save.
     */
    private fun buildDoc(): TextDocument = TextDocument(pageSize, template, templateColor, pages.toMutableList())

    /**
     * Debounces saves: edits at 0 ms and 500 ms cancel the first job, so a single save runs at
     * 1300 ms.
     */
    fun scheduleSave() {
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(800)
            saveNow()
        }
    }

    fun saveNow() {
        // Before loading finishes meta is null and nothing is saved.
        val m = meta ?: return
        viewModelScope.launch { NotesApp.repo.saveTextNote(m.copy(), buildDoc()) }
    }

    fun onTitleChange(t: String) { title = t; meta?.title = t; scheduleSave() }

    fun updatePage(index: Int, text: String) {
        // Pads with blank pages so any index can be written: with one page, updatePage(3, "x")
        // adds three blanks and leaves four pages.
        while (pages.size <= index) pages.add("")
        pages[index] = text
        scheduleSave()
    }

    fun addPage() { pages.add(""); scheduleSave() }
    fun removePage(index: Int) { if (pages.size > 1) { pages.removeAt(index); scheduleSave() } }

    fun applyPageSize(format: PageSizeFormat) { pageSize = format; scheduleSave() }
    fun applyTemplate(template: BackgroundTemplate, color: Int? = null) {
        this.template = template
        // A null color keeps the current template color.
        if (color != null) this.templateColor = color
        scheduleSave()
    }

    /** Teilen (Text): Server + Kurzlink, danach [link, serverNoteId] */
    fun shareNote(context: Context, onResult: (String?, String?) -> Unit) {
        viewModelScope.launch {
            // saveNow only launches its save and is not awaited; the 200 ms pause runs before the
            // document is built for upload.
            saveNow()
            delay(200)
            val safeTitle = title.ifBlank { "Notiz" }
            val doc = buildDoc()
            val docJson = withContext(Dispatchers.IO) { Serialization.textDocumentToJson(doc).toString() }
            // Vorschau-PNG + PDF
            val png = withContext(Dispatchers.IO) { runCatching { TextExport.renderPngBytes(doc) }.getOrNull() }
            val pdf = withContext(Dispatchers.IO) { runCatching { TextExport.renderPdfBytes(doc) }.getOrNull() }
            var link: String? = null
            var serverId: String? = null
            try {
                val resp = ServerClient().uploadNote(safeTitle, docJson, png, pdf)
                val sid = resp.optString("id", "")
                if (sid.isNotBlank()) {
                    // A failed fetch leaves link and serverId null; both also stay null when the
                    // upload throws or returns a blank id.
                    runCatching { ServerClient().fetchNoteData(sid) }.onSuccess {
                        val short = runCatching { ServerClient().createShortURL(sid) }.getOrNull()
                        val shortId = short?.optString("shortId", "")
                        serverId = sid
                        AppPrefs.addShare(NotesApp.appContext, sid, safeTitle)
                        // A non-blank short id gives the short link; otherwise the link is built
                        // from the server id.
                        link = if (!shortId.isNullOrBlank())
                            "https://share.example/$shortId"
                        else
                            "https://share.example/n/$sid"
                    }
                }
            } catch (e: Exception) { Log.e("BriroNor", "shareNote text failed", e) }
            onResult(link, serverId)
        }
    }

    fun exportTxt(context: Context, onResult: (String) -> Unit) {
        // The title is read before switching to the IO dispatcher; the callback runs back on Main
        // and gets a fixed fallback string when no URI is returned.
        val safeTitle = title.ifBlank { "Notiz" }
        viewModelScope.launch(Dispatchers.IO) {
            val text = ExportUtil.textDocumentToPlainText(buildDoc(), safeTitle)
            val uri = ExportUtil.exportTxt(context, safeTitle, text)
            withContext(Dispatchers.Main) { onResult(uri?.toString() ?: "fehlgeschlagen") }
        }
    }

    fun exportMd(context: Context, onResult: (String) -> Unit) {
        val safeTitle = title.ifBlank { "Notiz" }
        viewModelScope.launch(Dispatchers.IO) {
            val md = ExportUtil.textDocumentToMarkdown(buildDoc(), safeTitle)
            val uri = ExportUtil.exportMarkdown(context, safeTitle, md)
            withContext(Dispatchers.Main) { onResult(uri?.toString() ?: "fehlgeschlagen") }
        }
    }

    override fun onCleared() {
        val m = meta ?: return
        val repo = NotesApp.repo
        // viewModelScope is already cancelled here, so the final save runs on GlobalScope and
        // NonCancellable keeps it from being cancelled.
        GlobalScope.launch(Dispatchers.IO + NonCancellable) {
            repo.saveTextNote(m.copy(), buildDoc())
        }
    }
}
