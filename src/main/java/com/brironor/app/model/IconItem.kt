/*
 * Mutable icon placement; copy() builds a new instance sharing its id.
 */
package com.brironor.app.model

class IconItem(
    val id: Long,
    var x: Float,
    var y: Float,
    var glyph: String,
    var size: Float
) {
    fun copy() = IconItem(id, x, y, glyph, size)
}
