package com.brironor.app.canvas

import com.brironor.app.model.StrokePoint
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Shape recognition for a freehand stroke (line / rect / triangle / circle).
 * Tests each template's deviation from fit; if one fits within a tolerance
 * band it returns polygon points, otherwise null.
 */
object ShapeDetector {
    /**
     * Templates are tried in the order line, rectangle, triangle, circle, and the first match
     * wins. A nearly straight stroke therefore becomes a line, never a thin rectangle. Fewer than
     * 6 points give null.
     */
    fun improve(points: List<StrokePoint>): List<StrokePoint>? {
        if (points.size < 6) return null
        // Strokes longer than 120 points are reduced to 100, which bounds the cost of the fits.
        // The triangle fit alone makes 8 passes.
        val s = if (points.size > 120) sample(points, 100) else points
        detectLine(s)?.let { return it }
        detectRectangle(s)?.let { return it }
        detectTriangle(s)?.let { return it }
        detectCircle(s)?.let { return it }
        return null
    }

    private fun sample(points: List<StrokePoint>, target: Int): List<StrokePoint> {
        if (points.size <= target) return points
        val out = ArrayList<StrokePoint>(target)
        for (i in 0 until target) {
            // These indices are evenly spaced and include both ends. For example, with 201 points
            // and a target of 100, i=1 gives 2 and i=99 gives 200.
            val idx = ((points.size - 1) * i) / (target - 1)
            out.add(points[idx])
        }
        return out
    }

    // ----- Line -----
    private fun detectLine(points: List<StrokePoint>): List<StrokePoint>? {
        val p0 = points.first(); val p1 = points.last()
        val len = hypot((p1.x - p0.x).toDouble(), (p1.y - p0.y).toDouble()).toFloat()
        if (len < 8f) return null
        var maxDev = 0f
        for (p in points) {
            val d = Geometry.distToSegment(p.x, p.y, p0.x, p0.y, p1.x, p1.y)
            if (d > maxDev) maxDev = d
        }
        // The tolerance is 6% of the chord, with a floor of 4. A chord of 200 may bow by 12.
        val tol = maxOf(len * 0.06f, 4f)
        if (maxDev <= tol) return listOf(p0, p1)
        return null
    }

    // ----- Rectangle (axis-aligned or rotated via principal axes) -----
    private fun detectRectangle(points: List<StrokePoint>): List<StrokePoint>? {
        val n = points.size
        if (n < 8) return null
        // Centroid + principal axis via 2nd moments
        var cx = 0f; var cy = 0f
        for (p in points) { cx += p.x; cy += p.y }
        cx /= n; cy /= n
        var mxx = 0f; var myy = 0f; var mxy = 0f
        for (p in points) {
            val dx = p.x - cx; val dy = p.y - cy
            mxx += dx * dx; myy += dy * dy; mxy += dx * dy
        }
        // This is the orientation of largest variance, taken from the second moments. The box is
        // then measured along that axis and its perpendicular.
        val theta = 0.5f * atan2(2f * mxy, mxx - myy)
        val cosT = cos(theta); val sinT = sin(theta)
        // Bounding box in rotated frame
        var minU = Float.MAX_VALUE; var maxU = -Float.MAX_VALUE
        var minV = Float.MAX_VALUE; var maxV = -Float.MAX_VALUE
        for (p in points) {
            val u = (p.x - cx) * cosT + (p.y - cy) * sinT
            val v = -(p.x - cx) * sinT + (p.y - cy) * cosT
            minU = minOf(minU, u); maxU = maxOf(maxU, u)
            minV = minOf(minV, v); maxV = maxOf(maxV, v)
        }
        val w = maxU - minU; val h = maxV - minV
        // Both sides must be at least 10 in the rotated frame, so a stroke that is thin along
        // either axis is rejected.
        if (w < 10f || h < 10f) return null
        // Mean deviation to bbox edges, and to the circle through the same box. A round stroke also
        // stays near the box (about 0.1 r on average), so the box must fit better than the circle.
        var err = 0f; var round = 0f
        for (p in points) {
            val u = (p.x - cx) * cosT + (p.y - cy) * sinT
            val v = -(p.x - cx) * sinT + (p.y - cy) * cosT
            // Each point's error is its distance to the nearest of the four edge lines.
            val du = minOf(abs(u - minU), abs(u - maxU))
            val dv = minOf(abs(v - minV), abs(v - maxV))
            err += minOf(du, dv)
            round += abs(hypot(u - (minU + maxU) / 2f, v - (minV + maxV) / 2f) - (w + h) / 4f)
        }
        err /= n
        if (round / n < err) return null
        // For example, a 100 by 50 box allows a mean error of 50 × 0.06 + 2.5 = 5.5.
        val tol = minOf(w, h) * 0.06f + 2.5f
        if (err > tol) return null
        // Build polygon in original frame
        val corners = listOf(
            floatArrayOf(minU, minV), floatArrayOf(maxU, minV),
            floatArrayOf(maxU, maxV), floatArrayOf(minU, maxV)
        )
        // The corners are rotated back by theta and shifted by the centroid. Output pressure is 1.
        return corners.map { c ->
            val x = cx + c[0] * cosT - c[1] * sinT
            val y = cy + c[0] * sinT + c[1] * cosT
            StrokePoint(x, y, 1f)
        }
    }

    // ----- Triangle (sample 3 corners via farthest-pair heuristic, then refine) -----
    private fun detectTriangle(points: List<StrokePoint>): List<StrokePoint>? {
        val n = points.size
        if (n < 10) return null
        var cx = 0f; var cy = 0f
        for (p in points) { cx += p.x; cy += p.y }
        cx /= n; cy /= n
        // c1 is the point farthest from the centroid and c2 the point farthest from c1. c3
        // maximises its smaller distance to c1 and c2.
        var c1 = points.first(); var best = 0f
        for (p in points) {
            val d = hypot((p.x - cx).toDouble(), (p.y - cy).toDouble()).toFloat()
            if (d > best) { best = d; c1 = p }
        }
        var c2 = points.first(); best = 0f
        for (p in points) {
            val d = hypot((p.x - c1.x).toDouble(), (p.y - c1.y).toDouble()).toFloat()
            if (d > best) { best = d; c2 = p }
        }
        var c3 = points.first(); best = 0f
        for (p in points) {
            val d = minOf(
                hypot((p.x - c1.x).toDouble(), (p.y - c1.y).toDouble()).toFloat(),
                hypot((p.x - c2.x).toDouble(), (p.y - c2.y).toDouble()).toFloat()
            )
            if (d > best) { best = d; c3 = p }
        }
        // area2 is twice the triangle's area, so anything below 100 (area 50) counts as
        // degenerate.
        val area2 = abs((c2.x - c1.x) * (c3.y - c1.y) - (c2.y - c1.y) * (c3.x - c1.x))
        if (area2 < 100f) return null
        // Iteratively refine via assigning each point to nearest corner centroid
        var a = StrokePoint(c1.x, c1.y, 1f); var b = StrokePoint(c2.x, c2.y, 1f); var c = StrokePoint(c3.x, c3.y, 1f)
        // Each of the eight passes assigns every point to its nearest corner, with ties going to a
        // and then b. Each corner then moves to its point farthest from the centroid, which is the
        // vertex; the mean of its points would lie inside and shrink the triangle. A corner that
        // gets no points stays where it is.
        repeat(8) {
            var newA = a; var aw = -1f
            var newB = b; var bw = -1f
            var newC = c; var cw = -1f
            for (p in points) {
                val da = hypot((p.x - a.x).toDouble(), (p.y - a.y).toDouble()).toFloat()
                val db = hypot((p.x - b.x).toDouble(), (p.y - b.y).toDouble()).toFloat()
                val dc = hypot((p.x - c.x).toDouble(), (p.y - c.y).toDouble()).toFloat()
                val far = hypot((p.x - cx).toDouble(), (p.y - cy).toDouble()).toFloat()
                if (da <= db && da <= dc) { if (far > aw) { newA = p; aw = far } }
                else if (db <= dc) { if (far > bw) { newB = p; bw = far } }
                else if (far > cw) { newC = p; cw = far }
            }
            a = StrokePoint(newA.x, newA.y, 1f)
            b = StrokePoint(newB.x, newB.y, 1f)
            c = StrokePoint(newC.x, newC.y, 1f)
        }
        // Mean distance to edges
        var err = 0f
        for (p in points) {
            val d1 = Geometry.distToSegment(p.x, p.y, a.x, a.y, b.x, b.y)
            val d2 = Geometry.distToSegment(p.x, p.y, b.x, b.y, c.x, c.y)
            val d3 = Geometry.distToSegment(p.x, p.y, c.x, c.y, a.x, a.y)
            err += minOf(d1, d2, d3)
        }
        err /= n
        // For example, area2 = 2500 gives side 51 and a tolerance of 8.1.
        val side = sqrt(abs(area2).toDouble()).toFloat() + 1f
        val tol = side * 0.10f + 3f
        if (err > tol) return null
        return listOf(a, b, c)
    }

    // ----- Circle -----
    private fun detectCircle(points: List<StrokePoint>): List<StrokePoint>? {
        // Bounding box must be roughly square
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (p in points) {
            minX = minOf(minX, p.x); minY = minOf(minY, p.y)
            maxX = maxOf(maxX, p.x); maxY = maxOf(maxY, p.y)
        }
        val w = maxX - minX; val h = maxY - minY
        if (w < 8f || h < 8f) return null
        val aspect = w / h
        // The width-to-height ratio must lie in [0.7, 1.45]. For example, 100 by 80 gives 1.25 and
        // passes.
        if (aspect < 0.7f || aspect > 1.45f) return null
        val cx = (minX + maxX) / 2f; val cy = (minY + maxY) / 2f
        // The radius is the mean of the half-width and the half-height.
        val r = (w + h) / 4f
        // deviation from radius
        var err = 0f
        for (p in points) {
            val dr = hypot((p.x - cx).toDouble(), (p.y - cy).toDouble()).toFloat()
            err += abs(dr - r)
        }
        err /= points.size
        // For example, r = 50 allows a mean radial error of 8.
        if (err > r * 0.12f + 2f) return null
        // Generate polygon with 48 segments
        val n = 48
        // The 48 vertices are 7.5° apart, starting right of the centre. No closing point is
        // repeated.
        return List(n) { i ->
            val a = (2f * PI.toFloat() * i) / n
            StrokePoint(cx + r * cos(a), cy + r * sin(a), 1f)
        }
    }
}
