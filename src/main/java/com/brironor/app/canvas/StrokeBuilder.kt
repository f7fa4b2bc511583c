package com.brironor.app.canvas

import com.brironor.app.model.StrokePoint
import com.brironor.app.model.StrokeTool
import com.brironor.app.model.VectorStroke
import kotlin.math.hypot

/**
 * Stroke building helpers: thinning, smoothing and building a VectorStroke
 * from raw input samples.
 */
object StrokeBuilder {

    /** Drop points closer than minDist to the previous kept point. Sharp
     *  turns and the last input point are kept. */
    fun thin(points: List<StrokePoint>, minDist: Float): List<StrokePoint> {
        // points must be non-empty, because points.last() below throws otherwise.
        val out = ArrayList<StrokePoint>()
        for (p in points) {
            val last = out.lastOrNull()
            if (last == null) {
                out.add(p); continue
            }
            val dx = p.x - last.x
            val dy = p.y - last.y
            val d = hypot(dx.toDouble(), dy.toDouble()).toFloat()
            if (d >= minDist) {
                out.add(p); continue
            }
            // Keep turning points: angle between (penultimate -> last) and (last -> p).
            if (out.size >= 2) {
                val prev = out[out.size - 2]
                val v1x = last.x - prev.x; val v1y = last.y - prev.y
                val v2x = p.x - last.x;     val v2y = p.y - last.y
                val l1 = hypot(v1x.toDouble(), v1y.toDouble()).toFloat()
                val l2 = hypot(v2x.toDouble(), v2y.toDouble()).toFloat()
                if (l1 > minDist && l2 > 0f) {
                    val cos = (v1x * v2x + v1y * v2y) / (l1 * l2)
                    if (cos < 0.6f) { out.add(p); continue }
                }
            }
        }
        // Always retain endpoints
        if (out.size == 1 && points.size > 1) out.add(points.last())
        val lastKept = out.lastOrNull()
        val realLast = points.last()
        if (lastKept == null || hypot((lastKept.x - realLast.x).toDouble(), (lastKept.y - realLast.y).toDouble()).toFloat() > minDist) {
            out.add(realLast)
        }
        return out
    }

    /** Moving-average smoothing on (x, y) over +/- window neighbours; the
     *  endpoints stay. Pressure is also smoothed over +/- 3 samples so single
     *  jittery frames do not produce a burst of wider stamps. */
    fun smooth(points: List<StrokePoint>, window: Int = 1): List<StrokePoint> {
        // Three or fewer points are returned as the same list, not as copies.
        if (points.size <= 3) return points
        val n = points.size
        val out = ArrayList<StrokePoint>(n)
        for (i in 0 until n) {
            if (i == 0 || i == n - 1) {
                out.add(StrokePoint(points[i].x, points[i].y, points[i].pressure))
            } else {
                // The window is clamped at the ends, so points near the ends average fewer
                // neighbours. With window 1, i=1 averages points 0 to 2.
                val lo = (i - window).coerceAtLeast(0)
                val hi = (i + window).coerceAtMost(n - 1)
                var sx = 0f; var sy = 0f
                var c = 0
                // Positions average the input points rather than already-smoothed output.
                for (j in lo..hi) {
                    sx += points[j].x; sy += points[j].y; c++
                }
                out.add(StrokePoint(sx / c, sy / c, points[i].pressure))
            }
        }
        // Pressure smooth over +/- 3 samples
        for (i in 0 until out.size) {
            val lo = (i - 3).coerceAtLeast(0)
            val hi = (i + 3).coerceAtMost(out.size - 1)
            var sp = 0f; var c = 0
            for (j in lo..hi) { sp += points[j].pressure; c++ }
            // The sum reads the input pressures, so no window sees an already smoothed value. Only
            // the fresh points built above are mutated, so the caller's points keep their pressure.
            out[i].pressure = sp / c
        }
        return out
    }

    /** Build a VectorStroke from raw input points. */
    fun buildStroke(
        id: Long,
        tool: StrokeTool,
        color: Int,
        baseWidth: Float,
        rawPoints: List<StrokePoint>
    ): VectorStroke {
        // Each point is copied so the stroke does not share mutable StrokePoint objects with the
        // caller's list.
        val s = rawPoints.map { StrokePoint(it.x, it.y, it.pressure) }
        return VectorStroke(id, tool, color, baseWidth, s.toMutableList())
    }
}
