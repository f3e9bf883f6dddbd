/*
 * Checks that mask patches split at a one-pixel gap: column 8 stays background, so the 6x6 and
 * 11x2 blocks give areas 36 and 22.
 */
package com.torvofen

import org.junit.Assert.assertEquals
import org.junit.Test

class MaskTest {
    @Test fun patchesKeepTwoBlobsApart() {
        val p = Paint(40, 20)
        p.fill(Box(2, 3, 8, 9), intArrayOf(255, 0, 0)); p.fill(Box(9, 3, 20, 5), intArrayOf(255, 0, 0))
        val f = p.frame()
        val patches = f.mask(Box(1, 1, 30, 15)) { f.r(it) == 255 }.patches()
        assertEquals(listOf(Box(2, 3, 8, 9) to 36, Box(9, 3, 20, 5) to 22), patches)
    }
}
