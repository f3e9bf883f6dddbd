package com.torvofen

import kotlin.math.abs

/** Fits the scale + offset that maps the reference layout onto this device. If too few anchors
 *  are found, or the fit is poor, [fit] returns null. */
object Calibrate {

    fun findBlock(f: Frame, lay: Layout, ref: Box, color: IntArray): Box? {
        val cx = (ref.l + ref.r) / 2.0
        val cy = (ref.t + ref.b) / 2.0
        // The search margin widens by 0.3 px per px of distance from MUTE. A block 200 px away
        // gets 60 px extra.
        val padX = ref.w / 2.0 + abs(cx - Ref.MUTE.l) * 0.3
        val padY = ref.h / 2.0 + abs(cy - Ref.MUTE.t) * 0.3
        val roi = lay.box(
            Box((ref.l - padX).toInt(), (ref.t - padY).toInt(),
                (ref.r + padX).toInt(), (ref.b + padY).toInt()),
        )
        // The looser tolerance is tried only when 20 yields no acceptable patch.
        for (tol in intArrayOf(20, 35)) {
            val big = f.mask(roi) { f.near(it, color, tol) }.patches()
                .maxByOrNull { it.second }
            if (big != null) {
                val b = big.first
                val w = b.w / (ref.w * lay.s)
                val h = b.h / (ref.h * lay.s)
                // The patch must fill over half its bounding box.
                if (w in 0.6..1.6 && h in 0.6..1.6 && big.second > b.w * 0.5 * b.h) return b
            }
        }
        return null
    }

    fun fit(f: Frame, mute: Box): Calibration? {
        val flat = Layout(mute, Calibration())
        val refs = ArrayList<Box>()
        val got = ArrayList<Box>()
        val colors = HashMap<String, IntArray>()
        for ((name, ref) in Ref.ANCHORS) {
            val color = if (name == "box") Ref.BOX_GRAY else Ref.BUTTONS.getValue(name).second
            val b = findBlock(f, flat, ref, color) ?: continue
            refs.add(ref); got.add(b)
            colors[name] = f.median(b) { f.near(it, color, 35) } ?: color
        }
        // The gray box is excluded, so at least two button anchors must match.
        val nUi = refs.size - (if (colors.containsKey("box")) 1 else 0)
        if (nUi < 2) return null
        // MUTE joins after the count, so it always anchors the fit.
        refs.add(Ref.MUTE); got.add(mute)

        val s = flat.s
        val rx = refs.flatMap { listOf(it.l, it.r) }.map { (it - Ref.MUTE.l).toDouble() }
        // Dividing by s puts both sides in reference units, so kx stays near 1.
        val gx = got.flatMap { listOf(it.l, it.r) }.map { (it - mute.l) / s }
        val ry = refs.flatMap { listOf(it.t, it.b) }.map { (it - Ref.MUTE.t).toDouble() }
        val gy = got.flatMap { listOf(it.t, it.b) }.map { (it - mute.t) / s }

        val (kx, dx) = line(rx, gx)
        val (ky, dy) = line(ry, gy)
        if (kx !in (0.6..1.6) || ky !in (0.6..1.6)) return null

        var miss = 0.0
        for (i in rx.indices) miss = maxOf(miss, abs(rx[i] * kx + dx - gx[i]))
        for (i in ry.indices) miss = maxOf(miss, abs(ry[i] * ky + dy - gy[i]))
        if (miss > 12) return null   // residual too large for a trustworthy fit

        // miss is scaled by s and stored in device pixels.
        val cal = Calibration(kx, ky, dx, dy, colors, miss * s)
        if (!Vision.menuReady(f, Layout(mute, cal))) return null  // no menu under this fit
        return cal
    }

    /** Least-squares line y = k * x + d; returns (k, d). */
    private fun line(x: List<Double>, y: List<Double>): Pair<Double, Double> {
        val mx = x.average(); val my = y.average()
        var num = 0.0; var den = 0.0
        for (i in x.indices) { num += (x[i] - mx) * (y[i] - my); den += (x[i] - mx) * (x[i] - mx) }
        val k = num / den
        return k to (my - k * mx)
    }
}
