/*
 * Lists the device services the core depends on: app focus checks, screenshots, touch input, the
 * overlay button and sound, stored calibration, encounter logs and pictures, text recognition and
 * image encoding.
 */
package com.torvofen

import java.io.IOException
import org.json.JSONException

/** Everything the core asks of the device. */
interface Phone {
    fun robloxInFront(): Boolean
    fun focusRoblox()
    /** One screenshot. */
    fun grab(): Frame
    fun touchedAt(): Double

    fun tap(x: Double, y: Double)
    fun swipe(x0: Double, y0: Double, x1: Double, y1: Double, seconds: Double)
    fun placeButton(mute: Box?)

    fun sound(kind: String)
    // overlay
    fun buttonBox(): Box?
    fun label(): String
    fun loadCalibration(key: String): Calibration?
    @Throws(JSONException::class)
    fun saveCalibration(key: String, cal: Calibration)
    /**
     * Declared to throw IOException, so Java callers see it as checked, while Kotlin callers are
     * not forced to catch it.
     */
    @Throws(IOException::class)
    fun logEncounter(row: List<String>)
    fun savePicture(png: ByteArray, name: String): String

    // text recognition: each hit comes back with its position
    fun ocr(frame: Frame, area: Box, zoom: Double = 1.0): List<TextHit>
    fun png(f: Frame, area: Box?, maxWidth: Int): ByteArray
    fun markedShot(f: Frame, from: Pt, to: Pt?, maxWidth: Int): ByteArray
    fun drawLayout(f: Frame, lay: Layout): ByteArray
}
