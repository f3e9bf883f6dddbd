package com.torvofen

import kotlin.math.abs

/** One screenshot: [px] holds ARGB pixels row by row. */
class Frame(val width: Int, val height: Int, val px: IntArray) {
    fun r(i: Int) = (px[i] shr 16) and 0xFF
    fun g(i: Int) = (px[i] shr 8) and 0xFF
    fun b(i: Int) = px[i] and 0xFF

    /** Each channel of pixel [i] within [tol] of [color] (r, g, b). */
    fun near(i: Int, color: IntArray, tol: Int) =
        abs(r(i) - color[0]) <= tol && abs(g(i) - color[1]) <= tol && abs(b(i) - color[2]) <= tol

    /** [b] cut to the frame; empty when it lies outside. */
    fun clip(b: Box): Box {
        val l = b.l.coerceIn(0, width); val t = b.t.coerceIn(0, height)
        return Box(l, t, b.r.coerceIn(l, width), b.b.coerceIn(t, height))
    }

    fun mask(b: Box, on: (Int) -> Boolean): Mask {
        val c = clip(b)
        val m = BooleanArray(c.w * c.h)
        for (y in c.t until c.b) for (x in c.l until c.r) m[(y - c.t) * c.w + x - c.l] = on(y * width + x)
        return Mask(c, m)
    }

    /** The median of each channel over the pixels of [b] that [keep] accepts, or null if none. */
    fun median(b: Box, keep: ((Int) -> Boolean)? = null): IntArray? {
        val c = clip(b)
        val rs = ArrayList<Int>(); val gs = ArrayList<Int>(); val bs = ArrayList<Int>()
        for (y in c.t until c.b) for (x in c.l until c.r) {
            val i = y * width + x
            if (keep != null && !keep(i)) continue
            rs.add(r(i)); gs.add(g(i)); bs.add(b(i))
        }
        if (rs.isEmpty()) return null
        return intArrayOf(rs.sorted()[rs.size / 2], gs.sorted()[gs.size / 2], bs.sorted()[bs.size / 2])
    }
}
