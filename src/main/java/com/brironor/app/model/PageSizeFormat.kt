/*
 * A-series page sizes giving a label, plus portrait width and height in millimetres.
 */
package com.brironor.app.model

/** Seitenformat */
enum class PageSizeFormat(val label: String, val widthMm: Float, val heightMm: Float) {
    A2("A2", 420f, 594f),
    A3("A3", 297f, 420f),
    A4("A4", 210f, 297f),
    A5("A5", 148f, 210f)
}
