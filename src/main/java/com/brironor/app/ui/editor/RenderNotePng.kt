/*
 * Renders a note as PNG bytes; any thrown error yields null.
 */
package com.brironor.app.ui.editor

import com.brironor.app.model.NoteDocument
import com.brironor.app.util.ExportUtil

internal fun renderNotePng(doc: NoteDocument): ByteArray? = try { ExportUtil.renderPngBytes(doc) } catch (t: Throwable) { null }
