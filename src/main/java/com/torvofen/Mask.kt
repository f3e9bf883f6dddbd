/*
 * Splits a row-major mask into 4-connected blobs by stack-based flood fill, returning each blob's
 * screen box and pixel count in order of its first pixel.
 */
package com.torvofen

/** A boolean image mask, with the box it came from. */
class Mask(val box: Box, val on: BooleanArray) {
    /** Connected blobs: each one's box (whole-screen coordinates) and pixel count. */
    fun patches(): List<Pair<Box, Int>> {
        val (w, h) = box.w to box.h
        val seen = BooleanArray(on.size)
        // Each pixel is pushed at most once, since it is marked seen when pushed, so the stack
        // never overflows.
        val stack = IntArray(on.size)
        val out = mutableListOf<Pair<Box, Int>>()
        for (start in on.indices) {
            if (!on[start] || seen[start]) continue
            var sp = 0; stack[sp++] = start; seen[start] = true
            var n = 0; var x0 = w; var y0 = h; var x1 = 0; var y1 = 0
            while (sp > 0) {
                val i = stack[--sp]; n++
                val x = i % w; val y = i / w
                if (x < x0) x0 = x; if (x > x1) x1 = x
                if (y < y0) y0 = y; if (y > y1) y1 = y
                // The x bounds checks keep neighbours from wrapping across row ends.
                if (x > 0 && on[i - 1] && !seen[i - 1]) { seen[i - 1] = true; stack[sp++] = i - 1 }
                if (x < w - 1 && on[i + 1] && !seen[i + 1]) { seen[i + 1] = true; stack[sp++] = i + 1 }
                if (y > 0 && on[i - w] && !seen[i - w]) { seen[i - w] = true; stack[sp++] = i - w }
                if (y < h - 1 && on[i + w] && !seen[i + w]) { seen[i + w] = true; stack[sp++] = i + w }
            }
            // Right and bottom are one past the last pixel: a lone pixel at (3,2) in a box at
            // (10,20) gives Box(13,22,14,23).
            out.add(Box(box.l + x0, box.t + y0, box.l + x1 + 1, box.t + y1 + 1) to n)
        }
        return out
    }
}
