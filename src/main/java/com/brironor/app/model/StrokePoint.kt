package com.brironor.app.model

class StrokePoint(
    var x: Float,
    var y: Float,
    var pressure: Float
) {
    /** Field-by-field copy, so moving the copy leaves this point in place. */
    fun copy() = StrokePoint(x, y, pressure)
}
