/*
 * Runs Hunter on its own thread against a scripted Game and checks what it taps, records, plays
 * and posts for each kind of encounter: running, holding, watching, catching, giving up, posting
 * only, debug, switching off, calibrating and restarting after an error. A local Hook takes both
 * webhooks, /main and /debug, so posts can be read back by path. The game's lists are read under
 * the game's lock because the hunter thread is still running while they are checked.
 */
package com.torvofen

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each of the hunt's jobs, run through Hunter as the app runs it, on the stand-in game. */
@RunWith(RobolectricTestRunner::class)
class HunterTest {
    private val hook = Hook()
    private var hunter: Hunter? = null
    private var thread: Thread? = null

    /**
     * Setting stopped ends the hunt loop; the join waits at most 10 s, and only then is the hook's
     * server shut.
     */
    @After fun tearDown() { hunter?.stopped = true; thread?.join(10_000); hook.stop() }

    private fun zubat() = Enc("Zubat", "7", "", "", "", false, false)
    private fun eevee(shiny: Boolean = false) = Enc("Eevee", "12", "Festive", "Sunset", "PAR", shiny, false)

    private fun hunt(game: Game, watch: Boolean = false, debug: Boolean = false, rules: String = "",
                     targets: String = """[{"species": "Mew"}]"""): Hunter {
        // rules is pasted after targets inside the JSON object, so each caller passes it starting
        // with a comma.
        val cfg = Config("""{"webhook": "${hook.url}/main", "debug_webhook": "${hook.url}/debug", "ping": "@here",
            "keepalive_seconds": 0.3, "targets": $targets $rules}""")
        // The hunter and its thread are kept in fields so tearDown can stop and join them.
        return Hunter(game, cfg, watch, debug).also { h ->
            hunter = h; thread = Thread { h.run() }.apply { start() }
        }
    }

    private fun posts(path: String) = hook.bodies(path).joinToString("\n")
    /**
     * Only the tap names are compared; the first element of each pair is ignored.
     */
    private fun tapped(game: Game) = synchronized(game) { game.taps.map { it.second } }

    @Test fun anUnwantedEncounterIsRunFrom() {
        // With runFails = 1 the test expects two run taps before the single row is written.
        val game = Game(zubat()).apply { runFails = 1 }
        hunt(game)
        waitFor { synchronized(game) { game.rows.isNotEmpty() && game.taps.count { it.second == "run" } == 2 } }
        assertEquals(listOf("Zubat", "7", "0", "0", "", "", "ran"), game.rows.single())
        assertTrue(game.boxReads >= 2)
        assertEquals(listOf("run", "run"), tapped(game))
        assertTrue(Log.recent().lines().any { "Zubat Lv7" in it && it.endsWith(" run") })
    }

    @Test fun aWantedTargetIsPostedAndHeldUntilTheUserIsBack() {
        val game = Game(eevee(shiny = true))
        // The user is marked as back only on the second idle tap, so the hunter must hold through
        // one idle tap and stop after the next.
        game.onTap = { if (it == "idle" && game.taps.size == 2) game.touched = now() }
        val h = hunt(game, targets = """[{"species": "Eevee", "shiny": true}]""")
        waitFor { !h.running }
        assertEquals("found", game.rows.single().last())
        assertEquals(listOf("idle", "idle"), tapped(game))
        assertEquals(listOf("found", "paused"), game.sounds)
        val post = hook.bodies("/main").single()
        // The post carries the ping, then the species with its two form fields, and a multipart
        // file part named encounter.png.
        assertTrue(post.contains("\"content\":\"@here Shiny Eevee (Festive, Sunset)\""))
        assertTrue(post.contains("filename=\"encounter.png\""))
        assertTrue("eevee" in game.pictures)
    }

    @Test fun watchModeTapsNothing() {
        // leaveAfter 2.5 ends the battle without any tap; the extra 1.5 s wait checks that no tap
        // comes late.
        val game = Game(zubat()).apply { leaveAfter = 2.5 }
        hunt(game, watch = true)
        waitFor { game.rows.isNotEmpty() }
        Thread.sleep(1500)
        assertEquals("seen", game.rows.single().last())
        assertTrue(game.taps.isEmpty())
    }

    @Test fun autoCatchThrowsTheFirstBallPostsAndSaves() {
        val game = Game(eevee())
        hunt(game, rules = """, "notify": [{"species": "Eevee"}]""")
        waitFor { Log.recent().contains("(game saved)") }
        // The whole order is checked: one ball thrown from the bag, then the menu's save and back
        // out of the menu.
        assertEquals(listOf("bag", "Pokeballs", "Quick Ball", "Use", "MENU", "Save", "Save successful!", "MENU"), tapped(game))
        assertEquals("caught", game.rows.single().last())
        assertFalse(game.menuOpen)
        waitFor { posts("/main").contains("Caught: Eevee (Festive, Sunset) (1 ball(s), last Quick Ball, 1 turns)") }
    }

    @Test fun aCatchThatGivesUpIsHeldOnFailHold() {
        val game = Game(eevee())
        game.onTap = { if (it == "idle") game.touched = now() }
        // max_balls 0 lets no ball be thrown, so the catch gives up and the hunt holds until the
        // idle tap marks the user back.
        val h = hunt(game, rules = """, "notify": [{"species": "Eevee"}], "catch": {"max_balls": 0}""")
        waitFor { !h.running }
        assertEquals("gave up", game.rows.single().last())
        assertEquals(listOf("idle"), tapped(game))
        assertTrue(game.sounds.contains("found"))
        waitFor { posts("/debug").contains("couldn't catch alone (gave up, 0 balls): holding it for you") }
    }

    @Test fun postOnlyRulesPostThenRun() {
        val game = Game(eevee())
        // A post rule alone should post a Seen message and still run from the battle.
        hunt(game, rules = """, "post": [{"reskin": "Festive"}]""")
        waitFor { tapped(game).contains("run") && game.rows.isNotEmpty() }
        assertEquals("ran", game.rows.single().last())
        waitFor { posts("/main").contains("Seen: Eevee (Festive, Sunset) (ran)") }
    }

    @Test fun debugModeCatchesEverythingAndShipsTheShots() {
        val game = Game(zubat())
        // Debug mode catches Zubat though only Mew is a target, and the per-action shots go to
        // /debug, never to /main.
        hunt(game, debug = true)
        waitFor { game.rows.isNotEmpty() }
        assertEquals("caught", game.rows.single().last())
        waitFor { posts("/debug").contains("filename=\"action3.jpg\"") }
        assertTrue(posts("/debug").contains("before each action:\\n#1 "))
        assertFalse(posts("/main").contains("action0.jpg"))
    }

    @Test fun switchingOffMidBattleHandsItOverAndStoppingEndsRun() {
        val game = Game(eevee())
        // Switching off as the bag is tapped lands mid-battle, so no row is written for that
        // encounter.
        game.onTap = { if (it == "bag") hunter!!.toggle() }
        val h = hunt(game, rules = """, "notify": [{"species": "Eevee"}]""")
        waitFor { posts("/debug").contains("switched off mid-battle") }
        assertTrue(game.rows.isEmpty())
        // stopped must end the thread within 10 s and leave stopped. in the log.
        h.stopped = true
        thread!!.join(10_000)
        assertFalse(thread!!.isAlive)
        assertTrue(Log.recent().lines().contains("stopped."))
    }

    @Test fun aScreenWithNoSavedFitIsCalibrated() {
        val game = Game(zubat()).apply { leaveAfter = 30.0 }
        // leaveAfter 30 keeps the battle on screen long enough to calibrate; the fit saved for
        // 2000x900 must come within 0.01 of Paint.CAL.
        hunt(game, watch = true).calibrateNext = true
        waitFor { game.pictures.contains("calibration") }
        val cal = game.cals.getValue("2000x900")
        assertEquals(Paint.CAL.kx, cal.kx, 0.01); assertEquals(Paint.CAL.ky, cal.ky, 0.01)
    }

    @Test fun anErrorIsPostedAndTheHuntStartsAgain() {
        // failGrabs = 1 makes the first grab throw; the error goes to /main and the hunt starts
        // again.
        hunt(Game().apply { failGrabs = 1 })
        waitFor { posts("/main").contains("torvofen hit an error and restarted: RuntimeException: boom") }
        // Two hunting started posts split the debug text into 3 pieces: the first start and the
        // one after the error.
        waitFor(15.0) { posts("/debug").split("hunting started").size == 3 }
    }
}
