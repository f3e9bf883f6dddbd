package com.torvofen

/** A point on the screen, in pixels. */
data class Pt(val x: Double, val y: Double)
