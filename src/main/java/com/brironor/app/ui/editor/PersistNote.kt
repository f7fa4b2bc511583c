/*
 * Saves a note through the app-wide repository.
 */
package com.brironor.app.ui.editor

import com.brironor.app.NotesApp
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.NoteMeta

internal suspend fun persistNote(m: NoteMeta, doc: NoteDocument) {
    // Passes the results of copy() and deepCopy() instead of the caller's objects.
    NotesApp.repo.saveNote(m.copy(), doc.deepCopy(), null)
}
