package com.torvofen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigTest {
    @Test fun refusesUnknownFieldsAndNoTargets() {
        val e = assertThrows(IllegalArgumentException::class.java) {
            Config("""{"targets": [{"species": "Eevee", "colour": "red"}]}""")
        }
        assertTrue(e.message!!.startsWith("unknown field(s) colour in species: Eevee"))
        assertThrows(IllegalArgumentException::class.java) { Config("""{"targets": []}""") }
        assertThrows(IllegalArgumentException::class.java) { Config("""{"notify": [{"species": "Eevee"}]}""") }
    }

    @Test fun configOverridesTheCatchPlan() {
        val c = Config("""{"targets": [{"species": "Eevee", "not_species": "x"}], "catch": {"max_balls": 3, "extra": "kept"}}""")
        assertEquals(3.0, c.num("max_balls"), 0.0)
        assertEquals("Quick Ball", c.str("first_ball"))
        assertEquals("kept", c.str("extra"))
    }
}
