package com.brironor.app.data

import com.brironor.app.model.NoteDocument
import com.brironor.app.model.NoteMeta

/** A note document paired with its metadata. */
data class LoadedDocument(val meta: NoteMeta, val doc: NoteDocument)
