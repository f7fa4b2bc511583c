/*
 * Holds the Compose-observed state for a notes list screen: notes and folders loaded from
 * NotesApp.repo, an optional folder filter, dialog visibility flags and the state of an app
 * update. Each user action follows a request, confirm and dismiss cycle. Request stores the target
 * in pendingNote or pendingFolder and raises a flag. Confirm takes the target, closes the dialog
 * and clears the target before launching repository work in viewModelScope, while dismiss just
 * clears both. Note delete, rename and move share pendingNote, so a new request replaces any
 * earlier target, and refresh runs at construction, which is why loading starts true.
 */
package com.brironor.app.ui.noteslist

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brironor.app.NotesApp
import com.brironor.app.data.VersionInfo
import com.brironor.app.model.Folder
import com.brironor.app.model.NoteMeta
import com.brironor.app.util.UpdateHelper
import kotlinx.coroutines.launch

class NotesListViewModel : ViewModel() {

    /**
     * notes is the full unfiltered list; visibleNotes applies the folder filter when it is read.
     */
    var notes by mutableStateOf<List<NoteMeta>>(emptyList()); private set
    var folders by mutableStateOf<List<Folder>>(emptyList())
    var selectedFolderId by mutableStateOf<String?>(null)
    var loading by mutableStateOf(true); private set
    var showDeleteDialog by mutableStateOf(false); private set
    var showRenameDialog by mutableStateOf(false); private set
    var showFolderDialog by mutableStateOf(false); private set
    var showMoveToFolderDialog by mutableStateOf(false); private set
    var showCreateFolderDialog by mutableStateOf(false); private set
    var showUpdateDialog by mutableStateOf(false)
    var updating by mutableStateOf(false)
    var downloadProgress by mutableStateOf<Int?>(null)
    var updateError by mutableStateOf<String?>(null)
    var updateVersion by mutableStateOf<VersionInfo?>(null)

    private var pendingNote: NoteMeta? = null
    /**
     * These getters expose the shared target only while the matching dialog flag is set. For
     * example, after requestRename, pendingRename returns the note and pendingDelete returns null.
     */
    val pendingDelete: NoteMeta? get() = if (showDeleteDialog) pendingNote else null
    val pendingRename: NoteMeta? get() = if (showRenameDialog) pendingNote else null
    private var pendingFolder: Folder? = null
    val pendingFolderRename: Folder? get() = if (showFolderDialog) pendingFolder else null
    val pendingMoveNote: NoteMeta? get() = if (showMoveToFolderDialog) pendingNote else null

    init { refresh() }

    /**
     * Notes are loaded before folders in one coroutine, and loading only returns to false after
     * both calls finish.
     */
    fun refresh() {
        viewModelScope.launch {
            loading = true
            val result = NotesApp.repo.listNotes()
            notes = result
            folders = NotesApp.repo.listFolders()
            loading = false
        }
    }

    fun selectFolder(folderId: String?) {
        selectedFolderId = folderId
    }

    /**
     * A null selectedFolderId means no filter and returns the notes list itself. Otherwise only
     * notes whose folderId equals it are kept, so notes without a folder are hidden.
     */
    fun visibleNotes(): List<NoteMeta> {
        val folderId = selectedFolderId
        return if (folderId != null) notes.filter { it.folderId == folderId } else notes
    }

    /**
     * The new note goes into the selected folder, or none when that is null. onCreated receives
     * its id only after the repository call completes.
     */
    fun createNote(onCreated: (String) -> Unit) {
        viewModelScope.launch {
            val note = NotesApp.repo.createNote("Neue Notiz", selectedFolderId)
            onCreated(note.id)
        }
    }

    /**
     * When the check yields null, no state changes and the dialog stays hidden.
     */
    fun checkForUpdate() {
        viewModelScope.launch {
            val version = UpdateHelper.checkForUpdate()
            if (version != null) {
                updateVersion = version
                showUpdateDialog = true
            }
        }
    }

    /**
     * Resets every update field, so a later check starts from a clean dialog.
     */
    fun dismissUpdate() {
        showUpdateDialog = false
        updateVersion = null
        updateError = null
        downloadProgress = null
    }

    /**
     * Without a found version this does nothing. Otherwise progress starts at 0 and the old error
     * is cleared before runStartUpdate begins; it receives this view model.
     */
    fun startUpdate(context: Context) {
        val version = updateVersion ?: return
        updating = true
        downloadProgress = 0
        updateError = null
        viewModelScope.launch {
            runStartUpdate(context, version, this@NotesListViewModel)
        }
    }

    fun requestDelete(note: NoteMeta) {
        pendingNote = note
        showDeleteDialog = true
    }

    /**
     * The target and flag are cleared before the coroutine starts, so a second confirm call
     * returns early instead of deleting twice.
     */
    fun confirmDelete() {
        val note = pendingNote ?: return
        showDeleteDialog = false
        pendingNote = null
        viewModelScope.launch {
            runConfirmDelete(note, this@NotesListViewModel)
        }
    }

    fun dismissDelete() {
        showDeleteDialog = false
        pendingNote = null
    }

    fun requestRename(note: NoteMeta) {
        pendingNote = note
        showRenameDialog = true
    }

    fun confirmRename(newTitle: String) {
        val note = pendingNote ?: return
        showRenameDialog = false
        pendingNote = null
        // The dialog closes even for a blank title, which is then dropped without a rename.
        if (newTitle.isBlank()) return
        viewModelScope.launch {
            runConfirmRename(note, newTitle, this@NotesListViewModel)
        }
    }

    fun dismissRename() {
        showRenameDialog = false
        pendingNote = null
    }

    fun requestMove(note: NoteMeta) {
        pendingNote = note
        showMoveToFolderDialog = true
    }

    fun confirmMove(folderId: String?) {
        val note = pendingNote ?: return
        showMoveToFolderDialog = false
        pendingNote = null
        viewModelScope.launch {
            runConfirmMove(note, folderId, this@NotesListViewModel)
        }
    }

    fun dismissMove() {
        showMoveToFolderDialog = false
        pendingNote = null
    }

    fun requestFolderRename(folder: Folder) {
        pendingFolder = folder
        showFolderDialog = true
    }

    fun confirmFolderRename(name: String) {
        val folder = pendingFolder ?: return
        showFolderDialog = false
        pendingFolder = null
        if (name.isBlank()) return
        viewModelScope.launch {
            runConfirmFolderRename(folder, name, this@NotesListViewModel)
        }
    }

    fun dismissFolderRename() {
        showFolderDialog = false
        pendingFolder = null
    }

    fun requestCreateFolder() {
        showCreateFolderDialog = true
    }

    /**
     * The name is trimmed before saving. Folders are then reloaded and the new folder becomes
     * selected, so the list switches to it.
     */
    fun confirmCreateFolder(name: String) {
        showCreateFolderDialog = false
        if (name.isBlank()) return
        viewModelScope.launch {
            val folder = NotesApp.repo.createFolder(name.trim())
            folders = NotesApp.repo.listFolders()
            selectedFolderId = folder.id
        }
    }

    fun dismissCreateFolder() {
        showCreateFolderDialog = false
    }

    /**
     * Folder deletion reuses showDeleteDialog but stores its target in pendingFolder, so the
     * screen must call confirmDeleteFolder rather than confirmDelete for it.
     */
    fun requestDeleteFolder(folder: Folder) {
        pendingFolder = folder
        showDeleteDialog = true
    }

    fun confirmDeleteFolder() {
        val folder = pendingFolder ?: return
        showDeleteDialog = false
        pendingFolder = null
        viewModelScope.launch {
            runConfirmDeleteFolder(folder, this@NotesListViewModel)
        }
    }
}
