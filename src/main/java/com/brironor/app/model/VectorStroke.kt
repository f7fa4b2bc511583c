/*
 * Stroke made from a mutable point list. copy() rebuilds the list from each point's own copy(),
 * and bounds() scans the points for an axis-aligned box.
 */
package com.brironor.app.model

class VectorStroke(
    val id: Long,
    val tool: StrokeTool,
    val color: Int,
    val baseWidth: Float,
    val points: MutableList<StrokePoint>,
    var shape: ShapeKind? = null
) {
    fun copy() = VectorStroke(id, tool, color, baseWidth, points.map { it.copy() }.toMutableList(), shape)

    /** Returns [left, top, width, height] of the points. */
    fun bounds(): FloatArray {
        // The extremes start at opposite limits so the first point sets all four. With no points,
        // width and height come out as negative infinity.
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (p in points) {
            if (p.x < minX) minX = p.x
            if (p.y < minY) minY = p.y
            if (p.x > maxX) maxX = p.x
            if (p.y > maxY) maxY = p.y
        }
        // Example: points (2,5) and (6,1) give [2, 1, 4, 4].
        return floatArrayOf(minX, minY, maxX - minX, maxY - minY)
    }
}
