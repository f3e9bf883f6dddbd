/*
 * Checks Vision on painted frames: finding the Mute badge, the enemy's box and the menu's buttons,
 * and their absence on a blank screen.
 */
package com.torvofen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VisionTest {
    private val lay = Layout(Paint.MUTE, Paint.CAL)

    @Test fun findsTheBattleOnAFrameAndNotOnABlankOne() {
        val f = Paint(2000, 900).battle(lay).frame()
        val mute = Vision.findMute(f)
        assertEquals(Paint.MUTE, mute)
        // The painted badge gives Layout a scale of 1.25, as Paint.MUTE is drawn.
        assertEquals(1.25, Layout(mute!!, Paint.CAL).s, 1e-9)
        assertTrue(Vision.menuReady(f, lay))
        assertTrue(Vision.boxVisible(f, lay))

        val blank = Paint(2000, 900).frame()
        assertNull(Vision.findMute(blank))
        assertFalse(Vision.menuReady(blank, lay))
        assertFalse(Vision.boxVisible(blank, lay))
    }

    @Test fun menuNeedsThreeButtons() {
        // Fight and bag alone aren't a ready menu; adding run makes three buttons.
        assertFalse(Vision.menuReady(Paint(2000, 900).battle(lay, "fight", "bag").frame(), lay))
        assertTrue(Vision.menuReady(Paint(2000, 900).battle(lay, "fight", "bag", "run").frame(), lay))
    }
}
