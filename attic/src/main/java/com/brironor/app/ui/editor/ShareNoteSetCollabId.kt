package com.brironor.app.ui.editor

import com.brironor.app.NotesApp

/** Grava o id de colaboração indicado na nota. */
internal class ShareNoteSetCollabId(private val model: EditorViewModel, private val id: String) {
    suspend fun execute() {
        val repo = NotesApp.repo
        // The note id is taken from model at call time, not at construction.
        repo.setCollabId(model.noteId, id)
    }
}
