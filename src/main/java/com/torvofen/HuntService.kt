package com.torvofen

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The device side of the hunt: an accessibility service that taps and swipes with gestures, shows
 *  the ON/OFF button over the game, reads text, keeps the hunt's files, and runs the [Hunter]. */
class HuntService : AccessibilityService(), Phone {
    private val main = Handler(Looper.getMainLooper())
    private var button: TextView? = null
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START; width = 140; height = 70 }
    @Volatile private var touched = 0.0
    @Volatile private var ownUntil = 0.0   // our own gestures run until then
    @Volatile var hunter: Hunter? = null
        private set
    private val recognizer by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    private val shrink get() = CaptureService.instance?.shrink ?: 1.0
    private val windows get() = getSystemService(WINDOW_SERVICE) as WindowManager

    public override fun onServiceConnected() {
        instance = this
        Log.file = File(filesDir, "hunt.log")
        val b = TextView(this).apply {
            gravity = Gravity.CENTER; textSize = 18f; setTextColor(Color.WHITE)
            setOnClickListener { hunter?.toggle(); refresh() }
            setOnTouchListener { _, e ->
                // a touch outside the button is the user's, unless one of our gestures is running
                if (e.action == MotionEvent.ACTION_OUTSIDE && now() > ownUntil) touched = now()
                false
            }
        }
        button = b
        windows.addView(b, params)
        refresh()
    }

    // The button's word and colour follow the hunt.
    private fun refresh() {
        val on = hunter?.running == true
        button?.apply { text = if (on) "ON" else "OFF"; setBackgroundColor(if (on) 0xFF2E7D32.toInt() else 0xFF616161.toInt()) }
        main.removeCallbacksAndMessages(REFRESH)
        main.postAtTime({ refresh() }, REFRESH, android.os.SystemClock.uptimeMillis() + 500)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    override fun onDestroy() {
        stop()
        main.removeCallbacksAndMessages(REFRESH)
        button?.let { windows.removeView(it) }
        instance = null
        super.onDestroy()
    }

    /** Runs a hunt on its own thread; one already running is stopped first. */
    fun start(config: Config, watch: Boolean, debug: Boolean) {
        stop()
        val h = Hunter(this, config, watch, debug)
        hunter = h
        Thread({ h.run() }, "hunt").start()
        main.post { refresh() }
    }

    fun stop() {
        hunter?.stopped = true   // its thread ends at its next look or nap
        hunter = null
    }

    fun calibrate() { hunter?.calibrateNext = true }

    // ---- Phone -------------------------------------------------------------

    override fun robloxInFront() = rootInActiveWindow?.packageName == ROBLOX

    override fun focusRoblox() {
        packageManager.getLaunchIntentForPackage(ROBLOX)?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /** The newest frame; waits while screen capture isn't running yet. */
    override fun grab(): Frame {
        while (true) {
            CaptureService.instance?.grab()?.let { return it }
            if (hunter?.stopped != false) throw Stopped()
            Thread.sleep(100)
        }
    }

    override fun touchedAt() = touched

    override fun tap(x: Double, y: Double) = gesture(Path().apply { moveTo((x * shrink).toFloat(), (y * shrink).toFloat()) }, 0.06)

    override fun swipe(x0: Double, y0: Double, x1: Double, y1: Double, seconds: Double) = gesture(Path().apply {
        moveTo((x0 * shrink).toFloat(), (y0 * shrink).toFloat()); lineTo((x1 * shrink).toFloat(), (y1 * shrink).toFloat())
    }, seconds)

    private fun gesture(path: Path, seconds: Double) {
        val ms = (seconds * 1000).toLong().coerceAtLeast(1)
        ownUntil = now() + ms / 1000.0 + 0.3
        dispatchGesture(GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, ms)).build(), null, null)
    }

    /** Beside the Mute badge, on its left, where the game has no controls. */
    override fun placeButton(mute: Box?) {
        mute ?: return
        val x = (mute.l * shrink - params.width - 20).toInt().coerceAtLeast(0)
        val y = (mute.t * shrink).toInt()
        if (x == params.x && y == params.y) return
        main.post { params.x = x; params.y = y; button?.let { windows.updateViewLayout(it, params) } }
    }

    override fun sound(kind: String) {
        val tone = when (kind) {
            "found" -> ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD
            "paused" -> ToneGenerator.TONE_PROP_NACK
            else -> ToneGenerator.TONE_PROP_ACK
        }
        val g = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
        g.startTone(tone, 800)
        main.postDelayed({ g.release() }, 1000)
    }

    /** In frame pixels. */
    override fun buttonBox() = Box((params.x / shrink).toInt(), (params.y / shrink).toInt(),
        ((params.x + params.width) / shrink).toInt(), ((params.y + params.height) / shrink).toInt())

    override fun label(): String = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL

    private val calFile get() = File(filesDir, "calibrations.json")
    private fun calibrations() = if (calFile.exists()) JSONObject(calFile.readText()) else JSONObject()

    override fun loadCalibration(key: String): Calibration? = calibrations().optJSONObject(key)?.let { o ->
        val c = o.getJSONObject("colors")
        Calibration(o.getDouble("kx"), o.getDouble("ky"), o.getDouble("dx"), o.getDouble("dy"),
            c.keys().asSequence().associateWith { n -> c.getJSONArray(n).let { a -> IntArray(a.length()) { a.getInt(it) } } },
            o.getDouble("miss"))
    }

    @Synchronized override fun saveCalibration(key: String, cal: Calibration) {
        val colors = JSONObject()
        for ((name, c) in cal.colors) colors.put(name, JSONArray(c.toList()))
        calFile.writeText(calibrations().put(key, JSONObject().put("kx", cal.kx).put("ky", cal.ky)
            .put("dx", cal.dx).put("dy", cal.dy).put("colors", colors).put("miss", cal.miss)).toString())
    }

    /** One CSV line per encounter: the time, then the row. */
    @Synchronized override fun logEncounter(row: List<String>) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        File(filesDir, "encounters.csv").appendText((listOf(time) + row).joinToString(",") {
            if (Regex("[\",\n]").containsMatchIn(it)) "\"${it.replace("\"", "\"\"")}\"" else it
        } + "\n")
    }

    override fun savePicture(png: ByteArray, name: String): String {
        val file = File(File(filesDir, "pictures").apply { mkdirs() },
            "$name-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.png")
        file.writeBytes(png)
        return file.name
    }

    /** One hit per line read, its centre as fractions of the area. */
    override fun ocr(frame: Frame, area: Box, zoom: Double): List<TextHit> {
        val c = frame.clip(area)
        if (c.w <= 0 || c.h <= 0) return emptyList()
        val bmp = scaled(bitmap(frame, c), (c.w * zoom).toInt())
        val text = Tasks.await(recognizer.process(InputImage.fromBitmap(bmp, 0)))
        return text.textBlocks.flatMap { it.lines }.mapNotNull { line ->
            line.boundingBox?.let { TextHit(line.text, it.exactCenterX().toDouble() / bmp.width, it.exactCenterY().toDouble() / bmp.height) }
        }
    }

    override fun png(f: Frame, area: Box?, maxWidth: Int) =
        encode(bitmap(f, area ?: Box(0, 0, f.width, f.height)), maxWidth, Bitmap.CompressFormat.PNG)

    /** The frame with the tap, or the swipe's line, marked. */
    override fun markedShot(f: Frame, from: Pt, to: Pt?, maxWidth: Int): ByteArray {
        val bmp = bitmap(f, Box(0, 0, f.width, f.height))
        val canvas = Canvas(bmp)
        val pen = Paint().apply { color = Color.MAGENTA; style = Paint.Style.STROKE; strokeWidth = 6f }
        canvas.drawCircle(from.x.toFloat(), from.y.toFloat(), 30f, pen)
        to?.let { canvas.drawLine(from.x.toFloat(), from.y.toFloat(), it.x.toFloat(), it.y.toFloat(), pen) }
        return encode(bmp, maxWidth, Bitmap.CompressFormat.JPEG)
    }

    /** Every box of the reference layout, drawn where the layout puts it. */
    override fun drawLayout(f: Frame, lay: Layout): ByteArray {
        val bmp = bitmap(f, Box(0, 0, f.width, f.height))
        val canvas = Canvas(bmp)
        val pen = Paint().apply { color = Color.CYAN; style = Paint.Style.STROKE; strokeWidth = 3f }
        val boxes = listOf(Ref.MUTE, Ref.BOX, Ref.ICONS, Ref.PLAYER_BOX, Ref.MSG, Ref.CHAT_MARGIN, Ref.PANEL,
            Ref.IDLE_SPOT, Ref.AFK_SPOT) + Ref.BUTTONS.values.map { it.first }
        for (b in boxes.map(lay::box)) canvas.drawRect(b.l.toFloat(), b.t.toFloat(), b.r.toFloat(), b.b.toFloat(), pen)
        return encode(bmp, f.width, Bitmap.CompressFormat.PNG)
    }

    /** The area of the frame as a bitmap that can be drawn on. */
    private fun bitmap(f: Frame, area: Box): Bitmap {
        val c = f.clip(area)
        return Bitmap.createBitmap(c.w, c.h, Bitmap.Config.ARGB_8888).apply { setPixels(f.px, c.t * f.width + c.l, f.width, 0, 0, c.w, c.h) }
    }

    private fun scaled(bmp: Bitmap, width: Int): Bitmap =
        if (width == bmp.width || width <= 0) bmp
        else Bitmap.createScaledBitmap(bmp, width, maxOf(1, bmp.height * width / bmp.width), true)

    private fun encode(bmp: Bitmap, maxWidth: Int, format: Bitmap.CompressFormat): ByteArray {
        val out = ByteArrayOutputStream()
        scaled(bmp, minOf(maxWidth, bmp.width)).compress(format, 90, out)
        return out.toByteArray()
    }

    companion object {
        const val ROBLOX = "com.roblox.client"
        private val REFRESH = Any()
        /** The connected service, while the user has it enabled. */
        @Volatile var instance: HuntService? = null
            private set
    }
}
