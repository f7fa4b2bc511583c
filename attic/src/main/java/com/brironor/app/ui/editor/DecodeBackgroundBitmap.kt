/*
 * Private wrapper that hands background image decoding for a URI to the view model.
 */
package com.brironor.app.ui.editor

import android.content.Context
import android.net.Uri

private fun decodeBackgroundBitmap(model: EditorViewModel, context: Context, uri: Uri) =
    model.decodeSampledUri(context, uri)
