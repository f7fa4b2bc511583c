package com.brironor.app.ui.editor

import com.brironor.app.NotesApp
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.NoteMeta

internal suspend fun persistNote(m: NoteMeta, doc: NoteDocument) {
    val repo = NotesApp.repo
    // The repository receives copies, not the caller's m and doc instances.
    val meta = m.copy()
    val document = doc.deepCopy()
    repo.saveNote(meta, document, null)
}
