/*
 * Creates a note titled "Neue Notiz" through NotesApp.repo, then passes its id to onOpenNote once
 * creation returns.
 */
package com.brironor.app.ui.home

import com.brironor.app.NotesApp

suspend fun createNoteAndOpen(onOpenNote: (String) -> Unit) { onOpenNote(NotesApp.repo.createNote("Neue Notiz", null).id) }
