/*
 * Exercises HuntService under Robolectric: reading words off a frame, scaling taps back to screen
 * pixels, the overlay's on-off button, files kept under filesDir, the widths of drawn pictures,
 * and a capture service that has no consent. All tests share one service built by setupService.
 * setCapture swaps CaptureService's static instance in by reflection, and tearDown sets it back to
 * null.
 */
package com.torvofen

import android.graphics.BitmapFactory
import android.graphics.RectF
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HuntServiceTest {
    private val svc = Robolectric.setupService(HuntService::class.java)

    /**
     * Destroying the service and nulling the static capture instance keeps one test's state from
     * reaching the next.
     */
    @After fun tearDown() { svc.onDestroy(); setCapture(null) }

    @Test fun ocrGivesEachWordsCentreAsFractions() {
        val img = BufferedImage(800, 300, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = java.awt.Color.WHITE; g.fillRect(0, 0, 800, 300)
        g.color = java.awt.Color.BLACK; g.font = Font("DejaVu Sans", Font.BOLD, 40)
        g.drawString("Pokeballs", 60, 100); g.drawString("Recovers", 480, 240)
        // the area leaves out the top 50 rows: fractions are of the 800 x 250 below them
        val hits = svc.ocr(Frame(800, 300, img.getRGB(0, 0, 800, 300, null, 0, 800)), Box(0, 50, 800, 300))
        assertEquals(setOf("Pokeballs", "Recovers"), hits.map { it.text }.toSet())
        for ((word, x, y) in listOf(Triple("Pokeballs", 60, 100), Triple("Recovers", 480, 240))) {
            val hit = hits.single { it.text == word }
            // x is the word's middle over the full 800 width, since the area starts at column 0.
            assertEquals((x + g.fontMetrics.stringWidth(word) / 2.0) / 800, hit.x, 0.02)
            // The 14 is taken as the rise from the baseline to the letters' middle, so for
            // Pokeballs the expected y is (100 - 14 - 50) / 250 = 0.144.
            assertEquals((y - 14 - 50) / 250.0, hit.y, 0.03)
        }
    }

    @Test fun tapIsScaledBackToTheScreen() {
        setCapture(1.5)
        // With shrink 1.5, a tap at (100, 40) in captured pixels should land at (150, 60) on the
        // screen.
        svc.tap(100.0, 40.0)
        val bounds = RectF()
        shadowOf(svc).gesturesDispatched.single().description().getStroke(0).path.computeBounds(bounds, true)
        assertEquals(150f, bounds.left); assertEquals(60f, bounds.top)
    }

    @Test fun overlayButtonTogglesTheHunt() {
        svc.onServiceConnected()
        // onServiceConnected puts exactly one view in the window manager, the on-off button.
        val button = Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(android.content.Context.WINDOW_SERVICE)).views.single() as TextView
        svc.start(Config("""{"targets": [{"species": "Eevee"}], "debug_webhook": ""}"""), false, false)
        assertTrue(svc.hunter!!.running)
        button.performClick()
        assertEquals(false, svc.hunter!!.running)
        assertEquals("OFF", button.text)
    }

    @Test fun filesKeepCalibrationsAndEncounters() {
        val cal = Calibration(1.01, 0.99, 2.0, -3.0, mapOf("box" to intArrayOf(200, 201, 202)), 1.5)
        svc.saveCalibration("2000x900", cal)
        val back = svc.loadCalibration("2000x900")!!
        // Calibration is compared with colors emptied because IntArray values inside a data class
        // compare by identity; the colours are then checked by content.
        assertEquals(cal.copy(colors = emptyMap()), back.copy(colors = emptyMap()))
        assertEquals(listOf(200, 201, 202), back.colors.getValue("box").toList())
        // A calibration is kept per screen size, so the swapped size finds none.
        assertNull(svc.loadCalibration("900x2000"))

        svc.logEncounter(listOf("Eevee", "5", "ran"))
        svc.logEncounter(listOf("Mr, Mime", "7", "seen"))
        val lines = File(svc.filesDir, "encounters.csv").readLines()
        // Two encounters give exactly two lines; the name holding a comma is quoted, and the level
        // and outcome follow unquoted.
        assertEquals(2, lines.size)
        assertTrue(lines[1].endsWith(",\"Mr, Mime\",7,seen"))
    }

    @Test fun picturesDecodeAtTheirWidth() {
        val f = Paint(2000, 900).battle(Layout(Paint.MUTE, Paint.CAL)).frame()
        // markedShot scales to the width it is given, 720, while drawLayout keeps the frame's
        // 2000.
        val shot = svc.markedShot(f, Pt(100.0, 100.0), null, 720)
        assertEquals(720, BitmapFactory.decodeByteArray(shot, 0, shot.size).width)
        val drawn = svc.drawLayout(f, Layout(Paint.MUTE, Paint.CAL))
        assertEquals(2000, BitmapFactory.decodeByteArray(drawn, 0, drawn.size).width)
    }

    @Test fun captureWithoutPermissionStopsItself() {
        // Started with no consent extras, the capture service must stop itself and leave instance
        // null.
        val capture = Robolectric.buildService(CaptureService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(capture).isStoppedBySelf)
        assertNull(CaptureService.instance)
    }

    /** Puts a capture service with this shrink in place, as a started capture would. */
    private fun setCapture(shrink: Double?) {
        // A null shrink builds no service, which is how tearDown clears the instance.
        val c = shrink?.let { Robolectric.buildService(CaptureService::class.java).get() }
        // Both fields are written by reflection because the test has no started capture to set
        // them.
        c?.let { CaptureService::class.java.getDeclaredField("shrink").apply { isAccessible = true }.setDouble(it, shrink) }
        CaptureService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, c)
    }
}
