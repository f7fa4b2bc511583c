package com.brironor.app.model

class TableItem(
    val id: Long,
    var x: Float,
    var y: Float,
    var w: Float,
    var h: Float,
    var rows: Int,
    var cols: Int,
    var lineColor: Int = 0xFF444444.toInt(),
    var lineWidth: Float = 1.5f
) {
    /** Field-by-field copy that keeps the same id. */
    fun copy() = TableItem(id, x, y, w, h, rows, cols, lineColor, lineWidth)
}
