package com.torvofen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.view.WindowManager
import java.nio.ByteOrder

// Foreground service that captures the screen through MediaProjection.
class CaptureService : Service() {
    /**
     * Started at construction so the handler exists before onStartCommand; projection callbacks
     * and virtual-display events run on this thread.
     */
    private val thread = HandlerThread("capture").also { it.start() }
    private val handler = Handler(thread.looper)
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    @Volatile var shrink = 1.0; private set
    private var last: Frame? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannel("capture", "Screen capture", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val note = Notification.Builder(this, "capture")
            .setSmallIcon(android.R.drawable.star_big_on)
            .setContentTitle("Hunt is watching the screen")
            .build()
        // Must come before getMediaProjection, because the platform refuses a projection to a
        // service not yet in the foreground with the media-projection type.
        startForeground(2, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

        val code = intent?.getIntExtra("code", 0) ?: 0
        val data = intent?.getParcelableExtra<Intent>("data")
        // Without the permission result there is nothing to capture, so the service stops rather
        // than sit in the foreground.
        if (data == null) { stopSelf(); return START_NOT_STICKY }
        val manager = getSystemService(MediaProjectionManager::class.java)
        val p = manager.getMediaProjection(code, data)
        // When the user or system ends the projection, the service stops and onDestroy releases
        // the display and reader.
        p.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = stopSelf()
        }, handler)
        projection = p
        fit()
        // Published only after fit() has built the reader, so callers of grab() find a capture
        // surface.
        instance = this
        Log.print("  watching the screen through screen capture")
        return START_NOT_STICKY
    }

    // (Re)build the capture surface for the screen's current size, scaled down
    // to at most MAX_WIDTH wide; shrink maps capture pixels back to the screen.
    private fun fit() {
        val p = projection ?: return
        val manager = getSystemService(WindowManager::class.java)
        val full = manager.maximumWindowMetrics.bounds
        // A 2400x1080 screen gives factor 2000/2400, a 2000x900 capture and shrink 1.2; screens up
        // to 2000 wide keep factor 1.
        val factor = minOf(1.0, MAX_WIDTH.toDouble() / full.width())
        val width = (full.width() * factor).toInt()
        val height = (full.height() * factor).toInt()
        val current = reader
        // Same size means nothing changed; a rotation swaps the bounds and forces a rebuild.
        if (current != null && current.width == width && current.height == height) return
        // Two buffers let acquireLatestImage drop an older frame instead of stalling the producer.
        val nextReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        val dpi = resources.displayMetrics.densityDpi
        val currentDisplay = display
        if (currentDisplay == null) {
            display = p.createVirtualDisplay("torvofen", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                nextReader.surface, null, handler)
        } else {
            // The display is pointed at the new surface before the old reader is closed, so it
            // never draws into a closed surface.
            currentDisplay.resize(width, height, dpi)
            currentDisplay.setSurface(nextReader.surface)
        }
        current?.close()
        reader = nextReader
        shrink = 1.0 / factor
    }

    // Non-blocking: returns the newest frame available, else the previous one
    // if it still matches the reader's width.
    @Synchronized
    fun grab(): Frame? {
        // Called on every grab so a rotation is picked up without any other trigger.
        fit()
        val r = reader ?: return null
        // A cached frame is reused only if its width matches the current reader, so a frame from
        // the other orientation is never returned.
        val image = r.acquireLatestImage() ?: return last?.takeIf { it.width == r.width }
        image.use { img ->
            val plane = img.planes[0]
            // Read little-endian, the R,G,B,A bytes become one int 0xAABBGGRR.
            val buffer = plane.buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
            val width = img.width
            val height = img.height
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                // rowStride is in bytes and may include padding past width*4, so rows start at
                // rowStride/4 ints and only width pixels are copied.
                buffer.position(plane.rowStride * y / 4)
                buffer.get(pixels, y * width, width)
            }
            // RGBA_8888 little-endian means R,G,B,A bytes; bitmaps want ARGB.
            for (i in pixels.indices) {
                val p = pixels[i]
                // Swaps R and B and forces opaque alpha, e.g. 0x80112233 becomes 0xFF332211.
                pixels[i] = (p and 0xFF00) or ((p and 0xFF) shl 16) or ((p shr 16) and 0xFF) or (0xFF shl 24)
            }
            val frame = Frame(width, height, pixels)
            last = frame
            return frame
        }
    }

    /**
     * Cleared first so no new caller reaches a service that is releasing its display, reader and
     * projection; the release waits for a grab() in progress, and a later grab() finds no reader.
     */
    override fun onDestroy() {
        instance = null
        synchronized(this) {
            display?.release()
            reader?.close()
            projection?.stop()
            display = null; reader = null; projection = null
        }
        thread.quitSafely()
        super.onDestroy()
    }

    companion object {
        // Widest capture, in pixels; wider screens are scaled down to it.
        const val MAX_WIDTH = 2000
        /**
         * Non-null only from a successful start until onDestroy.
         */
        @Volatile var instance: CaptureService? = null
            private set
    }
}
