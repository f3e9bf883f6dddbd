/*
 * Checks Reader on hand-made text hits: the enemy's box read line by line, name cleaning, HP
 * fractions, locating a bag tab, and the log clock's format.
 */
package com.torvofen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ReaderTest {
    @Test fun enemyReadsTheBoxLineByLine() {
        val hits = listOf(
            TextHit("Lv. 25", 0.45, 0.15), TextHit("Pikachu d", 0.15, 0.15),
            TextHit("PAR Festive", 0.2, 0.5), TextHit("Sunset", 0.2, 0.8), TextHit("--", 0.7, 0.5),
        )
        // The pair passed last comes out as the Enc's two final flags, and the lone "--" hit fills
        // no field.
        assertEquals(Enc("Pikachu", "25", "Festive", "Sunset", "PAR", true, false), Reader.enemy(hits, true to false))
        assertEquals("Mr Mime", Reader.cleanName("Mr. Mime Lv.30"))
    }

    @Test fun hpIsCurrentOverMax() {
        // 123 over 150 gives 0.82.
        assertEquals(0.82, Reader.hp("HP 123 / 150")!!, 1e-9)
        // Without a slash between the numbers no HP is read.
        assertNull(Reader.hp("123 150"))
    }

    @Test fun findTabReadsOrWorksOutATab() {
        val recovers = TextHit("Recovers", 100.0, 100.0); val balls = TextHit("Poke Balls", 102.0, 150.0)
        assertSame(balls, Reader.findTab(listOf(recovers, balls, TextHit("Pokeballs", 700.0, 150.0)), "Pokeballs", 500.0, 1600))
        val worked = Reader.findTab(listOf(recovers, TextHit("Key ltems", 98.0, 200.0)), "Pokeballs", 500.0, 1600)!!
        // No hit reads as the tab here, so the test expects y 150, halfway between Recovers at 100
        // and Key ltems at 200, at Recovers' x.
        assertEquals(150.0, worked.y, 1e-9); assertEquals(100.0, worked.x, 1e-9)
        // a hit with no letters is no tab, so one tab read can't place another
        assertNull(Reader.findTab(listOf(recovers, TextHit("--", 100.0, 300.0)), "Pokeballs", 500.0, 1600))
    }

    @Test fun clockGivesTheTimeOfDay() {
        assertTrue(Regex("\\d\\d:\\d\\d:\\d\\d").matches(Log.clock()))
    }
}
