/*
 * Checks Rules: rules are tried in order and the first one met is returned, with species matched
 * loosely by sameWord.
 */
package com.torvofen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private fun enc(species: String, shiny: Boolean = false) = Enc(species, "20", "", "", "", shiny, false)

    @Test fun wantedPicksTheFirstRuleMet() {
        val rules = listOf<Map<String, Any>>(
            mapOf("species" to listOf("Eevee", "Pikachu")),
            mapOf("species" to "any", "shiny" to true, "not_species" to "Rattata"),
            mapOf("species" to "legendary"),
        )
        assertEquals(rules[0], Rules.wanted(enc("Pikachu"), rules))
        // One misread letter still matches the first rule.
        assertEquals(rules[0], Rules.wanted(enc("Pikachv"), rules))     // one letter misread
        assertEquals(rules[1], Rules.wanted(enc("Zubat", shiny = true), rules))
        // not_species keeps shiny Rattata out of rule 1, and neither other rule takes it.
        assertNull(Rules.wanted(enc("Rattata", shiny = true), rules))
        // Zapdos falls through to the third rule, "legendary".
        assertEquals(rules[2], Rules.wanted(enc("Zapdos"), rules))
        assertNull(Rules.wanted(enc("Zubat"), rules))
    }

    @Test fun sameWordTakesStemsAndSmallMisreadings() {
        assertTrue(Rules.sameWord("Pokeballs", "Pokeball"))
        assertTrue(Rules.sameWord("Recovers", "Recovens"))
        assertFalse(Rules.sameWord("Mew", "Mewtwo"))
        // Two empty strings are never the same word.
        assertFalse(Rules.sameWord("", ""))
    }
}
