/*
 * Creates a text note titled "Neues Dokument" through NotesApp.repo, then passes its id to
 * onOpenNote after creation.
 */
package com.brironor.app.ui.home

import com.brironor.app.NotesApp

suspend fun createTextNoteAndOpen(onOpenNote: (String) -> Unit) { onOpenNote(NotesApp.repo.createTextNote("Neues Dokument", null).id) }
