/*
 * Drives MainActivity through its buttons under Robolectric: the config surviving a new activity,
 * a bad config being refused, the jump to accessibility settings, the screen-capture consent round
 * trip, and Calibrate and Stop. Views are found by their text through the views helper, and
 * results are checked on the shadow application's started and stopped services and on the
 * activity's started activities.
 */
package com.torvofen

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    private val config = """{"targets": [{"species": "Eevee"}], "debug_webhook": ""}"""

    /**
     * The notification permission is granted before every test.
     */
    @Before fun grantNotifications() { app.grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS) }
    /**
     * Destroys whatever HuntService a test connected, so the next test starts without one.
     */
    @After fun tearDown() { HuntService.instance?.onDestroy() }

    /**
     * Clicks the first TextView whose text is exactly word; buttons count, since they are
     * TextViews.
     */
    private fun Activity.tap(word: String) = views<TextView>().first { it.text == word }.performClick()
    private fun Activity.type(json: String) { views<EditText>().single().setText(json) }
    private fun Activity.said() = views<TextView>().map { it.text.toString() }

    @Test fun theConfigIsShownAgain() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        first.get().type(config)
        first.pause().stop().destroy()
        // A fresh activity must show the text typed into the destroyed one.
        assertEquals(config, Robolectric.buildActivity(MainActivity::class.java).setup().get().views<EditText>().single().text.toString())
    }

    @Test fun aRefusedConfigStartsNothing() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The service is connected first, so the refusal comes from the config and not from the
        // missing accessibility service.
        Robolectric.setupService(HuntService::class.java).onServiceConnected()
        a.type("""{"targets": [{"colour": "red"}]}""")
        a.tap("Hunt")
        assertTrue(a.said().any { it.startsWith("unknown field(s) colour") })
        // Neither the consent request nor any service may be started for a refused config.
        assertNull(shadowOf(a).nextStartedActivityForResult)
        assertNull(app.nextStartedService)
    }

    @Test fun huntStartsCaptureAndTheHuntAndStopEndsBoth() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.type(config)
        // With no connected service, Hunt opens accessibility settings instead of asking for
        // consent.
        a.tap("Hunt")   // the service isn't enabled yet
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)

        val svc = Robolectric.setupService(HuntService::class.java).apply { onServiceConnected() }
        a.tap("Hunt")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled consent starts no capture and no hunter.
        assertNull(app.nextStartedService); assertNull(svc.hunter)

        a.tap("Hunt")
        val consent = Intent("consent")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, consent)
        val capture = app.nextStartedService
        assertEquals(CaptureService::class.java.name, capture.component!!.className)
        assertEquals(Activity.RESULT_OK, capture.getIntExtra("code", 0))
        // The consent's result code and data intent are handed to CaptureService as the extras
        // code and data.
        assertEquals("consent", capture.getParcelableExtra<Intent>("data")!!.action)
        val hunter = svc.hunter!!

        a.tap("Calibrate")
        assertTrue(hunter.calibrateNext)

        a.tap("Stop")
        // Stop marks the hunter stopped, drops it from the service and stops CaptureService.
        assertTrue(hunter.stopped); assertNull(svc.hunter)
        assertEquals(CaptureService::class.java.name, app.nextStoppedService.component!!.className)
    }
}
