/*
 * Mutable, positioned text item. copy() builds a new instance with the same field values,
 * including the same id.
 */
package com.brironor.app.model

class TextItem(
    val id: Long,
    var x: Float,
    var y: Float,
    var text: String,
    var textSize: Float,
    var color: Int,
    var maxWidth: Float = 0f
) {
    fun copy() = TextItem(id, x, y, text, textSize, color, maxWidth)
}
