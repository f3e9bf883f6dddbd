package com.torvofen

import kotlin.math.max
import kotlin.math.min

object Vision {

    fun red(f: Frame, i: Int): Boolean =
        (f.r(i) > 150 && f.g(i) < 50 && f.b(i) < 50)

    // The mute badge is a wide red box with a small share of white text.
    fun isMute(f: Frame, b: Box): Boolean {
        // Boxes shorter than 12 px are too small to read. A 40 x 12 badge has ratio 3.33 and
        // passes the next check.
        if (b.h < 12) return false
        val ratio = b.w.toDouble() / b.h
        if (ratio !in 2.6..4.2) return false
        var bright = 0
        var n = 0
        val bb = f.clip(b)
        // A zero-height clip leaves n = 0, so the fractions become NaN and every comparison below
        // fails, giving false.
        if (bb.w == 0) return false
        for (y in bb.t until bb.b)
            for (x in bb.l until bb.r) {
                val i = f.width * y + x
                n++
                if (minOf(f.r(i), f.g(i), f.b(i)) > 200) bright++
            }
        val brightFrac = bright.toDouble() / n
        var red = 0; var rn = 0
        for (y in bb.t until bb.b)
            for (x in bb.l until bb.r) {
                val i = f.width * y + x
                rn++
                if (red(f, i)) red++
            }
        // More than 60% red, with white text making up 5% to 40% of the pixels.
        return red / rn.toDouble() > 0.6 && brightFrac > 0.05 && brightFrac < 0.40
    }

    fun findMute(f: Frame, hint: Box? = null): Box? {
        // A hint that still matches avoids masking the whole frame.
        if (hint != null && isMute(f, hint)) return hint
        val mask = f.mask(Box(0, 0, f.width, f.height)) { i -> red(f, i) }
        for ((b, _) in mask.patches()) if (isMute(f, b)) return b
        return null
    }

    // Ready once at least three buttons match their reference or calibrated color.
    fun menuReady(f: Frame, lay: Layout): Boolean {
        var hits = 0
        for ((name, ref) in Ref.BUTTONS) {
            val (area, color) = ref
            // Areas with no median do not count toward the three hits.
            val med = f.median(lay.box(area)) ?: continue
            val colors = listOfNotNull(color, lay.cal.colors[name])
            if (colors.any { c -> (0..2).all { kotlin.math.abs(med[it] - c[it]) < 30 } }) hits++
        }
        return hits >= 3
    }

    // Every quarter of the box must be mostly the box gray.
    fun boxVisible(f: Frame, lay: Layout): Boolean {
        val b = lay.box(Box(Ref.BOX.l, Ref.BOX.t, Ref.BOX.r, 487))
        val gray = lay.cal.colors["box"] ?: Ref.BOX_GRAY
        // Integer division, so when w = 402 the two rightmost columns belong to no quarter.
        val q = b.w / 4
        for (k in 0 until 4) {
            val area = Box(b.l + k * q, b.t, b.l + (k + 1) * q, b.b)
            var hit = 0; var n = 0
            val bb = f.clip(area)
            for (y in bb.t until bb.b)
                for (x in bb.l until bb.r) {
                    val i = f.width * y + x
                    n++
                    if (f.near(i, gray, 18)) hit++
                }
            // An empty quarter counts as not visible.
            if ((if (n == 0) 0.0 else hit.toDouble() / n) <= 0.5) return false
        }
        return true
    }

    fun chatShowing(f: Frame, lay: Layout): Boolean {
        var inner = f.clip(lay.box(Ref.CHAT_MARGIN))
        if (inner.w <= 0 || inner.h <= 0) return false
        // Find the last dark gray row in the top third and look only below it.
        var lastDark = -1
        for (yy in 0 until inner.h / 3) {
            val band = Box(inner.l, inner.t + yy, inner.r, inner.t + yy + 1)
            var dark = 0; var n = 0
            val bb = f.clip(band)
            for (y in bb.t until bb.b)
                for (x in bb.l until bb.r) {
                    val i = f.width * y + x
                    n++
                    val mx = max(f.r(i), max(f.g(i), f.b(i)))
                    val mn = min(f.r(i), min(f.g(i), f.b(i)))
                    if (mx - mn < 12 && mx in 15..60) dark++
                }
            if (dark.toDouble() / n > 0.15) lastDark = yy
        }
        // Skips three rows past the last dark row so its edge is not counted as text.
        if (lastDark >= 0) inner = Box(inner.l, inner.t + lastDark + 3, inner.r, inner.b)
        if (inner.h <= 0) return false
        var whiteish = 0; var n2 = 0
        val c = f.clip(inner)
        for (y in c.t until c.b)
            for (x in c.l until c.r) {
                val i = f.width * y + x
                n2++
                if (max(f.r(i), max(f.g(i), f.b(i))) > 90) whiteish++
            }
        return whiteish.toDouble() / n2 > 0.003
    }

    // Topmost dark gray pill in the upper left corner; the tap point is near its right end.
    fun chatButton(f: Frame): Pt? {
        val roi = Box(0, 0, (f.width * 0.30).toInt(), (f.height * 0.15).toInt())
        val mask = f.mask(roi) { i ->
            val mx = max(f.r(i), max(f.g(i), f.b(i)))
            val mn = min(f.r(i), min(f.g(i), f.b(i)))
            mx - mn < 12 && mx in 15..60
        }
        val pills = mask.patches().map { it.first }.filter { b ->
            b.h > f.height * 0.03 && b.h < f.height * 0.12 &&
                b.w.toDouble() / b.h in 1.5..4.0 &&
                b.l < f.width * 0.18 && b.r < f.width * 0.29
        }
        // Returning here matters because minBy throws on an empty list.
        if (pills.isEmpty()) return null
        val best = pills.minBy { it.t }
        // The tap point is 0.6 pill heights left of the right edge. With r = 200 and h = 40, x =
        // 176 at the vertical middle.
        return Pt(best.r.toDouble() - best.h * 0.6, (best.t + best.b) / 2.0)
    }

    fun icons(f: Frame, lay: Layout): Pair<Boolean, Boolean> {
        val b = lay.box(Ref.ICONS)
        var blue = 0; var n1 = 0
        val bb = f.clip(b)
        for (y in bb.t until bb.b)
            for (x in bb.l until bb.r) {
                val i = f.width * y + x
                n1++
                if (f.b(i) > 100 && f.r(i) < 60 && f.g(i) < 60) blue++
            }
        // Both icons need more than 0.8% of the area. An empty clip gives NaN, which reads as
        // absent.
        val shiny = blue.toDouble() / n1 > 0.008
        var gold = 0; var n2 = 0
        for (y in bb.t until bb.b)
            for (x in bb.l until bb.r) {
                val i = f.width * y + x
                n2++
                if (f.r(i) > 220 && f.g(i) > 200 && f.b(i) < 160) gold++
            }
        return shiny to (gold.toDouble() / n2 > 0.008)
    }

    // Percentage of non-black pixels, sampling every 97th pixel.
    fun brightness(f: Frame): Int {
        var s = 0
        var i = 0
        // Samples indices 0, 97, 194, and so on. For 1000 pixels that is 11 samples, and the
        // divisor is 1000 / 97 + 1 = 11. An empty frame gives 0.
        while (i < f.px.size) {
            if (f.r(i) + f.g(i) + f.b(i) > 30) s++
            i += 97
        }
        return s * 100 / (f.px.size / 97 + 1)
    }

    // Largest wide green button below the given y.
    fun findUseButton(f: Frame, below: Double): Pt? {
        val mask = f.mask(Box(0, 0, f.width, f.height)) { i ->
            f.g(i) > 200 && f.r(i) < 170 && f.b(i) < 170
        }
        val buttons = mask.patches().map { it.first }.filter { b ->
            b.h > 8 && b.w.toDouble() / b.h in 3.0..12.0 && b.t > below
        }
        val b = buttons.maxByOrNull { it.w * it.h } ?: return null
        return Pt((b.l + b.r) / 2.0, (b.t + b.b) / 2.0)
    }
}
