/*
 * Encodes a bitmap as PNG and returns the bytes from memory.
 */
package com.brironor.app.ui.editor

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

internal fun encodeBackgroundPng(bmp: Bitmap): ByteArray {
    val out = ByteArrayOutputStream()
    // PNG is lossless, so the quality value 100 has no effect.
    bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
    return out.toByteArray()
}
