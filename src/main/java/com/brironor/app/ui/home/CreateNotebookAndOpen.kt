/*
 * Creates a notebook titled "Neues Notizbuch" through NotesApp.repo, then passes its id to
 * onOpenNote, not a separate notebook callback.
 */
package com.brironor.app.ui.home

import com.brironor.app.NotesApp

suspend fun createNotebookAndOpen(onOpenNote: (String) -> Unit) { onOpenNote(NotesApp.repo.createNotebook("Neues Notizbuch", null).id) }
