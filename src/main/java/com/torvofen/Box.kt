package com.torvofen

/** An axis-aligned rectangle in pixels; [w] and [h] are `r - l` and `b - t`. */
data class Box(val l: Int, val t: Int, val r: Int, val b: Int) {
    /**
     * Negative when r < l or b < t; the constructor does not order edges.
     */
    val w: Int get() = r - l
    val h: Int get() = b - t
}
