package com.torvofen

import kotlin.math.roundToInt

/** Where the game's controls sit on this screen: the reference layout ([Ref]) placed by the Mute
 *  badge's position and size, corrected by the calibration. */
class Layout(val mute: Box, val cal: Calibration) {
    /** Device pixels per reference pixel. */
    val s = (mute.w.toDouble() / Ref.MUTE.w + mute.h.toDouble() / Ref.MUTE.h) / 2

    private fun x(x: Double) = mute.l + s * (cal.kx * (x - Ref.MUTE.l) + cal.dx)
    private fun y(y: Double) = mute.t + s * (cal.ky * (y - Ref.MUTE.t) + cal.dy)

    fun box(ref: Box) = Box(x(ref.l.toDouble()).roundToInt(), y(ref.t.toDouble()).roundToInt(),
        x(ref.r.toDouble()).roundToInt(), y(ref.b.toDouble()).roundToInt())

    fun pt(ref: Box) = box(ref).let { Pt((it.l + it.r) / 2.0, (it.t + it.b) / 2.0) }

    fun pt(x: Double, y: Double) = Pt(x(x), y(y))
}
