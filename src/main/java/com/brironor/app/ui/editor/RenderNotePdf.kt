/*
 * Renders a note as PDF bytes; any thrown error yields null.
 */
package com.brironor.app.ui.editor

import com.brironor.app.model.NoteDocument
import com.brironor.app.util.ExportUtil

internal fun renderNotePdf(doc: NoteDocument): ByteArray? = try { ExportUtil.renderPdfBytes(doc) } catch (t: Throwable) { null }
