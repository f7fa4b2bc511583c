package com.brironor.app.ui.editor

import com.brironor.app.NotesApp

/** Grava o novo id de colaboração da nota. */
internal class ShareNoteSetNewCollabId(private val model: EditorViewModel, private val newId: String) {
    suspend fun execute() {
        val repo = NotesApp.repo
        // model.noteId is read when execute runs, so the current note gets newId.
        repo.setCollabId(model.noteId, newId)
    }
}
