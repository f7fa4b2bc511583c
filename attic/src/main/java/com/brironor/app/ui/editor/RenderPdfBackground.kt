/*
 * Private wrapper that hands rendering of a PDF's first page to the view model.
 */
package com.brironor.app.ui.editor

import android.content.Context
import android.net.Uri

private fun renderPdfBackground(model: EditorViewModel, context: Context, uri: Uri) =
    model.renderPdfFirstPage(context, uri)
