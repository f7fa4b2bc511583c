/*
 * Pairs each folder color with an ARGB Int and a German label.
 */
package com.brironor.app.model

/**
 * The 0xFF literals are Long, hence each toInt() call.
 */
enum class FolderColor(val argb: Int, val label: String) {
    DEFAULT(0xFF1F6FEB.toInt(), "Blau"),
    GRAY(0xFF6B7280.toInt(), "Grau"),
    GREEN(0xFF10B981.toInt(), "Grün"),
    YELLOW(0xFFF59E0B.toInt(), "Gelb"),
    RED(0xFFEF4444.toInt(), "Rot"),
    PURPLE(0xFF8B5CF6.toInt(), "Violett"),
    ORANGE(0xFFF97316.toInt(), "Orange"),
    TEAL(0xFF14B8A6.toInt(), "Türkis")
}
