package com.brironor.app.ui.editor

import com.brironor.app.model.NoteDocument
import com.brironor.app.util.ExportUtil

internal class ShareNotePng(private val doc: NoteDocument) {
    /**
     * Any error thrown while rendering yields null instead of propagating to callers.
     */
    suspend fun execute(): ByteArray? = try { ExportUtil.renderPngBytes(doc) } catch (t: Throwable) { null }
}
