/*
 * Saves a note through a repository supplied by the caller.
 */
package com.brironor.app.ui.editor

import com.brironor.app.data.NoteRepository
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.NoteMeta

internal suspend fun persistOnCleared(
    repository: NoteRepository,
    meta: NoteMeta,
    document: NoteDocument
) {
    // Unlike persistNote, no copies are made, so saveNote gets the caller's objects.
    repository.saveNote(meta, document, null)
}
