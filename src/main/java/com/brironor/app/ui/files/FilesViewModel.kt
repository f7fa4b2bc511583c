/*
 * Holds the Compose-observable state behind the Files tab and turns UI events into repository
 * calls. refresh() reloads every folder and note from NotesApp.repo, keeps only notes whose title
 * matches the query, and rebuilds the breadcrumbs for currentFolderId. visibleFolders() and
 * visibleFiles() then narrow that data to the current folder and sort it when read, so sort
 * changes need no reload. Each dialog follows one pattern: request stores the target item, dismiss
 * clears it, and confirm reads and clears it before launching the repository call and a refresh.
 */
package com.brironor.app.ui.files

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brironor.app.NotesApp
import com.brironor.app.model.BreadcrumbItem
import com.brironor.app.model.FileViewMode
import com.brironor.app.model.Folder
import com.brironor.app.model.NoteMeta
import com.brironor.app.model.SortDirection
import com.brironor.app.model.SortOption
import com.brironor.app.util.AppPrefs
import com.brironor.app.util.ExportUtil
import kotlinx.coroutines.launch

/**
 * Owns the Files-tab state: current folder, breadcrumbs, view mode, sort options,
 * folder contents and search query. All file-system mutations go through repo and
 * are followed by a refresh().
 */
class FilesViewModel : ViewModel() {

    /**
     * Holds every folder the repository returns, across all levels; visibleFolders() narrows it to
     * the current level.
     */
    var folders by mutableStateOf<List<Folder>>(emptyList())
        private set
    /**
     * Holds notes from every folder whose title matches the query; visibleFiles() narrows them to
     * the current folder.
     */
    var files by mutableStateOf<List<NoteMeta>>(emptyList())
        private set
    /** non-null while viewing inside a folder */
    var currentFolderId by mutableStateOf<String?>(null)
        private set
    var breadcrumbs by mutableStateOf<List<BreadcrumbItem>>(emptyList())
        private set
    /**
     * Starts true so the UI shows loading until the refresh launched from init completes.
     */
    var loading by mutableStateOf(true)
        private set

    // Start from the defaults chosen in Settings ("grid"/"list", "name"/"modified"/"created"/"type",
    // "asc"/"desc"); changes made here last for the session only.
    var viewMode by mutableStateOf(if (AppPrefs.viewMode(NotesApp.appContext) == "grid") FileViewMode.GRID else FileViewMode.LIST)
        private set
    /**
     * The stored setting is uppercased to match the enum constant name, for example "modified"
     * becomes MODIFIED; valueOf throws for a value that has no matching constant.
     */
    var sortOption by mutableStateOf(SortOption.valueOf(AppPrefs.sortOption(NotesApp.appContext).uppercase()))
        private set
    var sortDirection by mutableStateOf(SortDirection.valueOf(AppPrefs.sortDirection(NotesApp.appContext).uppercase()))
        private set
    var query by mutableStateOf("")
        private set

    // dialog states
    var pendingRenameFile by mutableStateOf<NoteMeta?>(null); private set
    var pendingRenameFolder by mutableStateOf<Folder?>(null); private set
    var pendingDeleteFile by mutableStateOf<NoteMeta?>(null); private set
    var pendingDeleteFolder by mutableStateOf<Folder?>(null); private set
    var pendingMoveFile by mutableStateOf<NoteMeta?>(null); private set
    var pendingMoveFolder by mutableStateOf<Folder?>(null); private set
    var showCreateFolder by mutableStateOf(false); private set
    var showCreateNotebook by mutableStateOf(false); private set
    var pendingFolderColor by mutableStateOf<Folder?>(null); private set
    var contextMenuFile by mutableStateOf<NoteMeta?>(null); private set
    var contextMenuFolder by mutableStateOf<Folder?>(null); private set

    init { refresh() }

    /**
     * Each call launches its own coroutine, which reads query and currentFolderId when it runs,
     * not when it is called.
     */
    fun refresh() {
        viewModelScope.launch {
            loading = true
            val allFolders = NotesApp.repo.listFolders()
            val allFiles = NotesApp.repo.listNotes()
            folders = allFolders
            // Matching ignores case, so a query of "plan" keeps a note titled "Projektplan".
            files = if (query.isBlank()) allFiles else allFiles.filter {
                it.title.contains(query, true)
            }
            breadcrumbs = NotesApp.repo.getBreadcrumbs(currentFolderId)
            loading = false
        }
    }

    /**
     * A refresh is needed because notes are filtered by the query inside refresh(). Folders are
     * filtered later, in visibleFolders().
     */
    fun updateQuery(q: String) { query = q; refresh() }
    /**
     * View mode and sort only change how visibleFolders() and visibleFiles() read the loaded
     * lists, so neither setter reloads.
     */
    fun updateViewMode(mode: FileViewMode) { viewMode = mode }
    fun setSort(option: SortOption, dir: SortDirection) { sortOption = option; sortDirection = dir }

    /**
     * A null id returns to the top level, where both visible lists keep only items whose parent or
     * folder id is null.
     */
    fun navigateTo(folderId: String?) { currentFolderId = folderId; refresh() }
    fun navigateBreadcrumb(item: BreadcrumbItem) { currentFolderId = item.id; refresh() }

    /** returns sorted + filtered folders for current folder */
    fun visibleFolders(): List<Folder> {
        // At the top level currentFolderId is null, so only folders with a null parentId match.
        val inFolder = folders.filter { it.parentId == currentFolderId }
        val sorted = NotesApp.repo.sortFolders(inFolder, sortOption, sortDirection)
        return if (query.isBlank()) sorted else sorted.filter { it.name.contains(query, true) }
    }
    /**
     * No query filter is applied here because files was already filtered by title in refresh().
     */
    fun visibleFiles(): List<NoteMeta> {
        val inFolder = files.filter { it.folderId == currentFolderId }
        return NotesApp.repo.sortNotes(inFolder, sortOption, sortDirection)
    }

    // --- actions ---
    fun requestCreateFolder() { showCreateFolder = true }
    fun dismissCreateFolder() { showCreateFolder = false }
    /**
     * The dialog closes before the name is checked, so a blank name just closes it without
     * creating anything. Surrounding whitespace is trimmed from the stored name.
     */
    fun confirmCreateFolder(name: String) {
        showCreateFolder = false
        if (name.isBlank()) return
        viewModelScope.launch { NotesApp.repo.createFolder(name.trim(), currentFolderId); refresh() }
    }

    fun requestCreateNotebook() { showCreateNotebook = true }
    fun dismissCreateNotebook() { showCreateNotebook = false }

    fun openFileMenu(m: NoteMeta) { contextMenuFile = m }
    fun openFolderMenu(f: Folder) { contextMenuFolder = f }
    fun dismissMenus() { contextMenuFile = null; contextMenuFolder = null }

    fun requestRenameFolder(f: Folder) { pendingRenameFolder = f }
    fun dismissRenameFolder() { pendingRenameFolder = null }
    fun confirmRenameFolder(name: String) {
        // The target is read before the pending state is cleared. A confirm with no pending folder
        // does nothing.
        val f = pendingRenameFolder ?: return
        pendingRenameFolder = null
        if (name.isBlank()) return
        viewModelScope.launch { NotesApp.repo.renameFolder(f.id, name.trim()); refresh() }
    }

    fun requestDeleteFolder(f: Folder) { pendingDeleteFolder = f }
    fun dismissDeleteFolder() { pendingDeleteFolder = null }
    fun confirmDeleteFolder() {
        val f = pendingDeleteFolder ?: return
        pendingDeleteFolder = null
        // The folder is removed through deleteFolder, while confirmDeleteFile moves notes to the
        // trash.
        viewModelScope.launch { NotesApp.repo.deleteFolder(f.id); refresh() }
    }

    fun requestFolderColor(f: Folder) { pendingFolderColor = f }
    fun dismissFolderColor() { pendingFolderColor = null }
    fun confirmFolderColor(color: Int) {
        val f = pendingFolderColor ?: return
        pendingFolderColor = null
        viewModelScope.launch { NotesApp.repo.setFolderColor(f.id, color); refresh() }
    }

    fun requestMoveFolder(f: Folder) { pendingMoveFolder = f }
    fun dismissMoveFolder() { pendingMoveFolder = null }
    /**
     * A null targetParentId is passed through unchanged to moveFolder.
     */
    fun confirmMoveFolder(targetParentId: String?) {
        val f = pendingMoveFolder ?: return
        pendingMoveFolder = null
        viewModelScope.launch { NotesApp.repo.moveFolder(f.id, targetParentId); refresh() }
    }

    /**
     * A blank title is replaced by a default name. onCreated receives the new id only after
     * refresh() has run inside the same coroutine.
     */
    fun createNotebook(title: String, onCreated: ((String) -> Unit)? = null) {
        viewModelScope.launch {
            val meta = NotesApp.repo.createNotebook(title.ifBlank { "Neues Notizbuch" }, currentFolderId)
            refresh()
            onCreated?.invoke(meta.id)
        }
    }

    /**
     * Unlike createNotebook, the title is passed on without any blank check.
     */
    fun createCanvasNote(title: String = "Neue Notiz", onCreated: ((String) -> Unit)? = null) {
        viewModelScope.launch {
            val meta = NotesApp.repo.createNote(title, currentFolderId)
            refresh()
            onCreated?.invoke(meta.id)
        }
    }

    fun createTextNote(title: String = "Neues Dokument", onCreated: ((String) -> Unit)? = null) {
        viewModelScope.launch {
            val meta = NotesApp.repo.createTextNote(title, currentFolderId)
            refresh()
            onCreated?.invoke(meta.id)
        }
    }

    fun requestRenameFile(m: NoteMeta) { pendingRenameFile = m }
    fun dismissRenameFile() { pendingRenameFile = null }
    fun confirmRenameFile(name: String) {
        val m = pendingRenameFile ?: return
        pendingRenameFile = null
        if (name.isBlank()) return
        viewModelScope.launch { NotesApp.repo.renameNote(m.id, name.trim()); refresh() }
    }

    fun requestDeleteFile(m: NoteMeta) { pendingDeleteFile = m }
    fun dismissDeleteFile() { pendingDeleteFile = null }
    fun confirmDeleteFile() {
        val m = pendingDeleteFile ?: return
        pendingDeleteFile = null
        // Deletion goes through moveToTrash, not a permanent delete.
        viewModelScope.launch { NotesApp.repo.moveToTrash(m.id); refresh() }
    }

    fun duplicateFile(m: NoteMeta) {
        viewModelScope.launch { NotesApp.repo.duplicateNote(m.id); refresh() }
    }

    fun toggleFavorite(m: NoteMeta) {
        viewModelScope.launch { NotesApp.repo.toggleFavorite(m.id); refresh() }
    }

    fun toggleFolderFavorite(f: Folder) {
        // The new value is the negation of isFavorite on the Folder passed in. For notes,
        // toggleFavorite leaves the flip to the repository.
        viewModelScope.launch { NotesApp.repo.setFolderFavorite(f.id, !f.isFavorite); refresh() }
    }

    fun requestMoveFile(m: NoteMeta) { pendingMoveFile = m }
    fun dismissMoveFile() { pendingMoveFile = null }
    fun confirmMoveFile(targetFolderId: String?) {
        val m = pendingMoveFile ?: return
        pendingMoveFile = null
        viewModelScope.launch { NotesApp.repo.moveNoteToFolder(m.id, targetFolderId); refresh() }
    }

    /**
     * Bypasses the pending move state, so a drag moves the note immediately without a dialog.
     */
    fun moveFileViaDrag(fileId: String, targetFolderId: String?) {
        viewModelScope.launch { NotesApp.repo.moveNoteToFolder(fileId, targetFolderId); refresh() }
    }

    /** exports a file as PDF and reports a status message */
    fun exportAsPdf(context: Context, meta: NoteMeta, onDone: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // The note type picks the loader and renderer; any type other than "notebook" or
                // "text" is exported with the canvas renderer.
                val bytes = when (meta.type) {
                    "notebook" -> {
                        val nb = NotesApp.repo.loadNotebook(meta.id).notebook
                        ExportUtil.renderNotebookPdf(nb)
                    }
                    "text" -> {
                        ExportUtil.renderTextPdf(
                            NotesApp.repo.loadTextDocument(meta.id).doc
                        )
                    }
                    else -> ExportUtil.renderCanvasPdfFit(
                        NotesApp.repo.loadDocument(meta.id).doc
                    )
                }
                // Three outcomes are reported separately: null bytes from rendering, a null uri
                // from savePdf, and a successful save. Any exception thrown during loading,
                // rendering or saving is passed to onDone with its message.
                if (bytes != null) {
                    val uri = ExportUtil.savePdf(context, meta.title, bytes)
                    onDone(if (uri != null) "PDF gespeichert: ${meta.title}.pdf" else "PDF-Export fehlgeschlagen")
                } else onDone("PDF-Export fehlgeschlagen (leeres Dokument?)")
            } catch (e: Exception) { onDone("PDF-Export fehlgeschlagen: ${e.message}") }
        }
    }
}
