/*
 * Holds every canvas tool setting as Compose state, so any composable that reads one of these
 * properties recomposes when it is assigned.
 */
package com.brironor.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable holder for all canvas tool state.
 */
class CanvasController {
    var tool by mutableStateOf(Tool.PEN)
    /**
     * Hex literals starting with 0xFF are beyond Int range, so Kotlin types them as Long; toInt()
     * keeps the same ARGB bits as a negative Int.
     */
    var penColor by mutableStateOf(0xFF111111.toInt())
    var penWidth by mutableStateOf(3.5f)
    /**
     * This literal already fits in Int, so it needs no toInt().
     */
    var highlighterColor by mutableStateOf(0x66FFD54F)
    var highlighterWidth by mutableStateOf(14f)
    var eraserSize by mutableStateOf(22f)
    var fingerDrawing by mutableStateOf(false)
    var shapeKind by mutableStateOf(ShapeKind.RECT)
    var tableRows by mutableStateOf(3)
    var tableCols by mutableStateOf(4)
    var textSize by mutableStateOf(24f)
    var textColor by mutableStateOf(0xFF111111.toInt())
    var iconGlyph by mutableStateOf("📝")
    var iconSize by mutableStateOf(36f)
    var formulaText by mutableStateOf("x^2 + y^2 = r^2")
    var graphFunction by mutableStateOf("sin(x)")
    var presentationMode by mutableStateOf(false)
    var laserX by mutableStateOf(-1f)
    var laserY by mutableStateOf(-1f)
}
