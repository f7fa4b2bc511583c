package com.brironor.app.ui.home

import com.brironor.app.NotesApp

/**
 * The notebook's id is handed on only once creation has completed.
 */
suspend fun createNotebookAndOpen(onOpenNote: (String) -> Unit) { val repo = NotesApp.repo; val m = repo.createNotebook("Neues Notizbuch", null); onOpenNote(m.id) }
