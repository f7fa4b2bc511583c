/*
 * One notebook page with a random UUID id, background pattern and color, page size, and its own
 * NoteDocument.
 */
package com.brironor.app.model

import java.util.UUID

data class NotebookPage(
    var id: String = UUID.randomUUID().toString(),
    var template: BackgroundTemplate = BackgroundTemplate.NONE,
    var templateColor: Int = 0xFFB0BEC5.toInt(),
    var pageSize: PageSizeFormat = PageSizeFormat.A4,
    var document: NoteDocument = NoteDocument()
)
