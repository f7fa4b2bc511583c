package com.brironor.app.ui.editor

import com.brironor.app.model.NoteDocument
import com.brironor.app.util.ExportUtil

internal class ShareNotePdf(private val doc: NoteDocument) {
    /**
     * Any error thrown while rendering yields null, so callers must handle null.
     */
    suspend fun execute(): ByteArray? = try { ExportUtil.renderPdfBytes(doc) } catch (t: Throwable) { null }
}
