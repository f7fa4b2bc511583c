/*
 * Holds a note and a callback; invoking it passes the note's id to the callback.
 */
package com.brironor.app.ui.files

import com.brironor.app.model.NoteMeta

class OpenNoteAction(
    private val onOpenNote: (String) -> Unit,
    private val meta: NoteMeta
)  {
    operator fun invoke() = onOpenNote(meta.id)
}
