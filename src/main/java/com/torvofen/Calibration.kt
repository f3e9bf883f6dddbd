package com.torvofen

/** Per-device affine mapping plus the probed anchor colors ([colors]) and the fit residual
 *  ([miss]). */
data class Calibration(
    val kx: Double = 1.0, val ky: Double = 1.0, val dx: Double = 0.0, val dy: Double = 0.0,
    val colors: Map<String, IntArray> = emptyMap(), val miss: Double = 0.0,
)
