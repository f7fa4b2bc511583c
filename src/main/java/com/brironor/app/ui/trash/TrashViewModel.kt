/*
 * Keeps the trash screen's state: the trashed notes from NotesApp.repo, a loading flag and a
 * delete dialog. restore and confirmDelete call the repository in viewModelScope, then call
 * refresh to reload the list. Deleting takes two steps: requestDelete stores the note and opens
 * the dialog, then confirmDelete or dismissDelete closes the dialog and clears the stored note.
 */
package com.brironor.app.ui.trash

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brironor.app.NotesApp
import com.brironor.app.model.NoteMeta
import kotlinx.coroutines.launch

class TrashViewModel : ViewModel() {

    var notes by mutableStateOf<List<NoteMeta>>(emptyList())
        private set
    var loading by mutableStateOf(true)
        private set

    // dialog state
    var showDeleteDialog by mutableStateOf(false)
        private set
    private var _pendingDelete: NoteMeta? = null
    /**
     * Reads null while the dialog is hidden, even if _pendingDelete is still set.
     */
    val pendingDelete: NoteMeta? get() = if (showDeleteDialog) _pendingDelete else null

    var confirmArmed by mutableStateOf(false)
        private set

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            loading = true
            notes = NotesApp.repo.listTrash()
            loading = false
        }
    }

    fun restore(note: NoteMeta) {
        viewModelScope.launch {
            NotesApp.repo.restoreFromTrash(note.id)
            refresh()
        }
    }

    fun requestDelete(note: NoteMeta) {
        _pendingDelete = note
        showDeleteDialog = true
    }

    fun dismissDelete() {
        showDeleteDialog = false
        confirmArmed = false
        _pendingDelete = null
    }

    /** Closes the dialog and permanently deletes the pending note, if any. */
    fun confirmDelete() {
        // With no pending note this returns and leaves the dialog state as it is. n is captured
        // before the field is cleared, so the coroutine still has the note.
        val n = _pendingDelete ?: return
        showDeleteDialog = false
        confirmArmed = false
        _pendingDelete = null
        viewModelScope.launch {
            NotesApp.repo.permanentlyDelete(n.id)
            refresh()
        }
    }
}
