/*
 * Serializes a note document to JSON and returns it as text.
 */
package com.brironor.app.ui.editor

import com.brironor.app.data.Serialization
import com.brironor.app.model.NoteDocument

internal fun encodeNoteJson(doc: NoteDocument): String = Serialization.documentToJson(doc).toString()
