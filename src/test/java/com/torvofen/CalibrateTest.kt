package com.torvofen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class CalibrateTest {
    private val lay = Layout(Paint.MUTE, Paint.CAL)

    @Test fun fitGivesBackTheDrawnScaleAndOffset() {
        val cal = Calibrate.fit(Paint(2000, 900).battle(lay).frame(), Paint.MUTE)
        assertNotNull(cal)
        assertEquals(1.03, cal!!.kx, 0.005); assertEquals(0.97, cal.ky, 0.005)
        assertEquals(0.0, cal.dx, 2.0); assertEquals(0.0, cal.dy, 2.0)
        assertEquals(setOf("box", "fight", "bag", "pokemon", "run"), cal.colors.keys)
    }

    @Test fun tooFewAnchorsGiveNull() {
        assertNull(Calibrate.fit(Paint(2000, 900).battle(lay, "fight").frame(), Paint.MUTE))
    }
}
