/*
 * Holds one canvas note's four item lists and its background settings, and provides id generation,
 * merging and copying over them. mergeFrom goes through each list in turn and adds a copy() of
 * every remote item whose id is not already local, so local items are never replaced or removed.
 * deepCopy builds a fresh document from the four per-list copy helpers, then assigns every
 * background field across.
 */
package com.brironor.app.model

import android.graphics.Bitmap
import kotlin.random.Random

/**
 * The full content of one canvas note. Strokes, text boxes, tables and icons
 * merge additively: merging only adds the remote document's missing items,
 * never deletes local ones.
 */
class NoteDocument {
    val strokes = mutableListOf<VectorStroke>()
    val textItems = mutableListOf<TextItem>()
    val tableItems = mutableListOf<TableItem>()
    val iconItems = mutableListOf<IconItem>()

    /**
     * Colors are packed ARGB ints; the literals are Long-typed because they exceed Int.MAX_VALUE,
     * and toInt() keeps the same bit pattern.
     */
    var backgroundColor: Int = 0xFFFFFFFF.toInt()
    var template: BackgroundTemplate = BackgroundTemplate.RULED
    var templateColor: Int = 0xFFA8C3F0.toInt()
    var templateScale: Float = 1f

    var backgroundImagePath: String? = null
    var backgroundImageWidth: Float = 0f
    var backgroundImageHeight: Float = 0f
    var backgroundImageOffsetX: Float = 0f
    var backgroundImageOffsetY: Float = 0f
    var backgroundImage: Bitmap? = null

    /** Item id from the current time mixed with random bits and the stroke count. */
    fun newItemId(): Long {
        val time = System.currentTimeMillis()
        // Shifting the time left 10 bits frees the low 10 bits for the random part, which is
        // masked to 0..1023. The stroke count shifted left by 1 is xored over those same bits, so
        // 3 strokes flips bits 1 and 2. The top 10 bits of the time are dropped.
        return (time shl 10) xor (Random.nextLong() and 0x3FF) xor (strokes.size.toLong() shl 1)
    }

    fun mergeFrom(remote: NoteDocument) {
        val strokeIds = strokes.map { it.id }.toSet()
        for (s in remote.strokes) if (s.id !in strokeIds) strokes.add(s.copy())

        val textIds = textItems.map { it.id }.toSet()
        for (t in remote.textItems) if (t.id !in textIds) textItems.add(t.copy())

        val tableIds = tableItems.map { it.id }.toSet()
        for (tb in remote.tableItems) if (tb.id !in tableIds) tableItems.add(tb.copy())

        val iconIds = iconItems.map { it.id }.toSet()
        for (icon in remote.iconItems) if (icon.id !in iconIds) iconItems.add(icon.copy())
    }

    fun deepCopyStrokes(): MutableList<VectorStroke> = strokes.map { it.copy() }.toMutableList()
    fun deepCopyText(): MutableList<TextItem> = textItems.map { it.copy() }.toMutableList()
    fun deepCopyTables(): MutableList<TableItem> = tableItems.map { it.copy() }.toMutableList()
    fun deepCopyIcons(): MutableList<IconItem> = iconItems.map { it.copy() }.toMutableList()

    fun deepCopy(): NoteDocument {
        val d = NoteDocument()
        d.strokes.addAll(deepCopyStrokes())
        d.textItems.addAll(deepCopyText())
        d.tableItems.addAll(deepCopyTables())
        d.iconItems.addAll(deepCopyIcons())
        d.backgroundColor = backgroundColor
        d.template = template
        d.templateColor = templateColor
        d.templateScale = templateScale
        d.backgroundImagePath = backgroundImagePath
        d.backgroundImageWidth = backgroundImageWidth
        d.backgroundImageHeight = backgroundImageHeight
        d.backgroundImageOffsetX = backgroundImageOffsetX
        d.backgroundImageOffsetY = backgroundImageOffsetY
        // The Bitmap is assigned by reference, so both documents share one Bitmap object.
        d.backgroundImage = backgroundImage
        return d
    }
}
