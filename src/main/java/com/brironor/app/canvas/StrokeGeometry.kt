/*
 * Turns a vector stroke's sampled points into one closed, filled outline. widthAt gives each point
 * a width from the tool, the pressure and an end taper. buildStrokePath offsets every point by
 * half that width along the local normal. It then traces the left edge forward with curves through
 * midpoints, caps the end, traces the right edge backward, caps the start and closes. Pen strokes
 * get semicircular caps and highlighter strokes are joined straight across.
 */
package com.brironor.app.canvas

import android.graphics.Path
import android.graphics.RectF
import com.brironor.app.model.StrokeTool
import com.brironor.app.model.VectorStroke
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Builds a filled [Path] outline for a vector stroke.
 *
 * Perpendicular normals + quadTo smoothing.
 * Pen tapers at the stroke ends; highlighter has flat ends.
 */
object StrokeGeometry {

    /** Width at point [i]: pen width scales with pressure and tapers near the ends. */
    fun widthAt(stroke: VectorStroke, i: Int): Float {
        val p = stroke.points[i]
        val base = stroke.baseWidth
        return when (stroke.tool) {
            StrokeTool.HIGHLIGHTER -> base
            StrokeTool.PEN -> {
                // Pressure is clamped to 0..1, scaled by 1.25 and capped, so any pressure of 0.8
                // or more counts as full.
                val pressure = (p.pressure.coerceIn(0f, 1f) * 1.25f).coerceAtMost(1f)
                // The width runs from 25% of base at zero pressure to 100%; for example, base 8
                // with pressure 0.4 gives 0.5, so 8 × 0.625 = 5.
                val w = base * (0.25f + pressure * 0.75f)
                pointTaperScale(i, stroke.points.size) * w
            }
        }
    }

    private fun pointTaperScale(i: Int, count: Int): Float {
        // Strokes with fewer than four points are not tapered.
        if (count < 4) return 1f
        // dist counts points to the nearer end; with 6 points, indices 0 and 5 get 0.30, indices 1
        // and 4 get 0.70, and the rest get 1.
        val dist = minOf(i, count - 1 - i)
        return when (dist) {
            0 -> 0.30f
            1 -> 0.70f
            else -> 1f
        }
    }

    /** Filled outline of the stroke (flat ends for the highlighter, round caps for pen). */
    fun buildStrokePath(stroke: VectorStroke): Path {
        val pts = stroke.points
        val n = pts.size
        val result = Path()
        if (n == 0) return result

        // A single point becomes a circle whose diameter is that point's width.
        if (n == 1) {
            val w = widthAt(stroke, 0)
            result.addOval(
                RectF(pts[0].x - w / 2f, pts[0].y - w / 2f, pts[0].x + w / 2f, pts[0].y + w / 2f),
                Path.Direction.CW,
            )
            return result
        }

        val widths = FloatArray(n) { widthAt(stroke, it) }
        val left = Array(n) { FloatArray(2) }
        val right = Array(n) { FloatArray(2) }
        // Direction at the ends (for the pen-tip semicircles).
        var startAngle = 0f
        var endAngle = 0f

        for (i in 0 until n) {
            var tx: Float
            var ty: Float
            // Interior points use the central difference of their neighbours, and the ends use a
            // one-sided difference; a two-point stroke uses its single segment for both points.
            when {
                n == 2 -> { tx = pts[1].x - pts[0].x; ty = pts[1].y - pts[0].y }
                i == 0 -> { tx = pts[1].x - pts[0].x; ty = pts[1].y - pts[0].y }
                i == n - 1 -> { tx = pts[n - 1].x - pts[n - 2].x; ty = pts[n - 1].y - pts[n - 2].y }
                else -> { tx = pts[i + 1].x - pts[i - 1].x; ty = pts[i + 1].y - pts[i - 1].y }
            }
            val len = sqrt(tx * tx + ty * ty)
            // Coincident neighbours give a zero tangent, and dividing by it would produce NaN
            // coordinates.
            if (len < 1e-5f) {
                // Degenerate segment: fall back to a fixed direction.
                tx = 0f; ty = -1f
            } else {
                tx /= len; ty /= len
            }
            // The normal is the unit tangent rotated by 90°, so the two edge points sit half a
            // width either side of the point.
            val nx = -ty
            val ny = tx
            val hw = widths[i] / 2f
            left[i] = floatArrayOf(pts[i].x + nx * hw, pts[i].y + ny * hw)
            right[i] = floatArrayOf(pts[i].x - nx * hw, pts[i].y - ny * hw)
            if (i == 0) startAngle = Math.toDegrees(atan2(ty, tx).toDouble()).toFloat()
            if (i == n - 1) endAngle = Math.toDegrees(atan2(ty, tx).toDouble()).toFloat()
        }

        fun midX(a: FloatArray, b: FloatArray) = (a[0] + b[0]) / 2f
        fun midY(a: FloatArray, b: FloatArray) = (a[1] + b[1]) / 2f

        // Left side.
        result.moveTo(left[0][0], left[0][1])
        if (n == 2) {
            result.lineTo(left[1][0], left[1][1])
        } else {
            // Interior points act only as quad control points, so the edge passes through the
            // midpoints between offsets rather than through the offsets themselves.
            result.lineTo(midX(left[0], left[1]), midY(left[0], left[1]))
            for (i in 1 until n - 1) {
                result.quadTo(left[i][0], left[i][1], midX(left[i], left[i + 1]), midY(left[i], left[i + 1]))
            }
            result.lineTo(left[n - 1][0], left[n - 1][1])
        }
        // Close at the end: pen gets a round cap, highlighter goes straight across.
        if (stroke.tool == StrokeTool.PEN) {
            // Starting at the tangent angle + 90° matches left[n-1]; sweeping −180° passes ahead
            // of the last point and ends on right[n-1].
            appendSemiCircle(result, pts[n - 1].x, pts[n - 1].y, widths[n - 1] / 2f, endAngle + 90f, -180f)
        } else {
            result.lineTo(right[n - 1][0], right[n - 1][1])
        }

        // Right side.
        if (n == 2) {
            result.lineTo(right[0][0], right[0][1])
        } else {
            result.lineTo(midX(right[n - 1], right[n - 2]), midY(right[n - 1], right[n - 2]))
            for (i in n - 2 downTo 1) {
                result.quadTo(right[i][0], right[i][1], midX(right[i], right[i - 1]), midY(right[i], right[i - 1]))
            }
            result.lineTo(right[0][0], right[0][1])
        }
        // Close at the start.
        if (stroke.tool == StrokeTool.PEN) {
            // This starts at right[0], passes behind the first point and ends at left[0], where
            // the path began, so close() adds no visible edge.
            appendSemiCircle(result, pts[0].x, pts[0].y, widths[0] / 2f, startAngle - 90f, -180f)
        }
        result.close()
        return result
    }

    /**
     * The arc is approximated by straight segments; with the default 6 over 180°, each covers 30°.
     * The loop starts at k = 1 because the path is assumed to already sit on the arc's start
     * point.
     */
    private fun appendSemiCircle(path: Path, cx: Float, cy: Float, r: Float, startDeg: Float, sweepDeg: Float, segments: Int = 6) {
        for (k in 1..segments) {
            val a = (startDeg + sweepDeg * k / segments) * PI.toFloat() / 180f
            path.lineTo(cx + r * cos(a), cy + r * sin(a))
        }
    }

    fun strokeBounds(stroke: VectorStroke): RectF {
        val b = stroke.bounds()
        // b is read as left, top, width, height, so the right and bottom edges are sums.
        return RectF(b[0], b[1], b[0] + b[2], b[1] + b[3])
    }
}
