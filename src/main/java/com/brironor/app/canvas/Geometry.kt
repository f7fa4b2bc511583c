/*
 * Provides the distance and containment tests that Eraser uses for hit tests and that
 * ShapeDetector uses to measure fit error. rectNearPath builds on distToPolyline, which in turn
 * builds on distToSegment.
 */
package com.brironor.app.canvas

import kotlin.math.hypot

object Geometry {
    fun distToSegment(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax; val dy = by - ay
        // A segment whose squared length is under 1e-6 has no usable direction, so the result
        // falls back to the plain distance from p to a.
        val len2 = dx * dx + dy * dy
        if (len2 < 1e-6f) return hypot((px - ax).toDouble(), (py - ay).toDouble()).toFloat()
        // t projects p onto ab as a fraction of its length, clamped to the segment; a=(0,0),
        // b=(10,0), p=(15,3) gives t=1.5→1 and distance hypot(5,3).
        val t = (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0f, 1f)
        return hypot((px - (ax + t * dx)).toDouble(), (py - (ay + t * dy)).toDouble()).toFloat()
    }

    fun distToPolyline(px: Float, py: Float, samples: List<FloatArray>): Float {
        // An empty path counts as infinitely far, so rectNearPath never matches it.
        if (samples.isEmpty()) return Float.MAX_VALUE
        var min = Float.MAX_VALUE
        for (i in 1 until samples.size) {
            val d = distToSegment(px, py, samples[i - 1][0], samples[i - 1][1], samples[i][0], samples[i][1])
            if (d < min) min = d
        }
        // The first sample is measured on its own, so a path of one sample, which has no segments,
        // still yields a finite distance.
        return minOf(min, hypot((px - samples[0][0]).toDouble(), (py - samples[0][1]).toDouble()).toFloat())
    }

    fun pointInPolygon(px: Float, py: Float, poly: List<FloatArray>): Boolean {
        var inside = false
        var j = poly.size - 1
        for (i in poly.indices) {
            val xi = poly[i][0]; val yi = poly[i][1]
            val xj = poly[j][0]; val yj = poly[j][1]
            // Even-odd ray cast: the flag toggles for each edge straddling py whose crossing lies
            // right of px; the straddle test keeps yj - yi nonzero.
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) inside = !inside
            j = i
        }
        return inside
    }

    /** True if a sample lies within dist of the rect, or any corner within dist of the eraser path. */
    fun rectNearPath(ax: Float, ay: Float, aw: Float, ah: Float, samples: List<FloatArray>, dist: Float): Boolean {
        // Each sample is tested against the rect grown by dist on every side.
        for (s in samples) if (s[0] >= ax - dist && s[0] <= ax + aw + dist && s[1] >= ay - dist && s[1] <= ay + ah + dist) return true
        val pts = arrayOf(floatArrayOf(ax, ay), floatArrayOf(ax + aw, ay),
            floatArrayOf(ax + aw, ay + ah), floatArrayOf(ax, ay + ah))
        // A corner within dist of any path segment also counts, which catches a path passing near
        // a corner between samples.
        for (p in pts) if (distToPolyline(p[0], p[1], samples) <= dist) return true
        return false
    }
}
