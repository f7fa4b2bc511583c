/*
 * Keeps the home screen's lists as Compose state and fills them from NotesApp.repo inside
 * viewModelScope coroutines. Construction starts a refresh that reloads every list while loading
 * is true. updateQuery changes query at once, then searches in its own coroutine, so the results
 * can arrive later than the text.
 */
package com.brironor.app.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brironor.app.NotesApp
import com.brironor.app.model.Folder
import com.brironor.app.model.NoteMeta

import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {
    var recent by mutableStateOf<List<NoteMeta>>(emptyList())
    var favorites by mutableStateOf<List<NoteMeta>>(emptyList())
    var favoriteFolders by mutableStateOf<List<Folder>>(emptyList())
    var frequentFolders by mutableStateOf<List<Folder>>(emptyList())
    var loading by mutableStateOf(true)
    var query by mutableStateOf("")
    var searchResults by mutableStateOf<List<NoteMeta>>(emptyList())

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            loading = true
            // Only the ten most recent notes are kept.
            recent = NotesApp.repo.getRecentNotes(10)
            favorites = NotesApp.repo.getFavoriteNotes()
            favoriteFolders = NotesApp.repo.getFavoriteFolders()
            val allFolders = NotesApp.repo.listFolders()
            val allNotes = NotesApp.repo.listNotes()
            // Counts notes per folder id, e.g. folders A with 3 notes, B with none and C with 5
            // rank C, A, B; B counts as 0 because it has no map entry.
            val countByFolder = allNotes.groupBy { it.folderId }.mapValues { it.value.size }
            // The sort is stable, so folders with equal counts keep their listFolders order before
            // the top six are taken.
            frequentFolders = allFolders.sortedByDescending { countByFolder[it.id] ?: 0 }.take(6)
            loading = false
        }
    }

    fun updateQuery(q: String) {
        query = q
        viewModelScope.launch {
            // A blank or whitespace-only query clears the results without calling searchAll.
            val found = if (q.isBlank()) emptyList() else NotesApp.repo.searchAll(q)
            // A search that ends after a newer query was typed is dropped.
            if (q == query) searchResults = found
        }
    }
}
