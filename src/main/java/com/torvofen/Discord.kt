package com.torvofen

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

// Posts to a Discord webhook from one background thread, with a queue so a
// slow upload never stalls the caller. Screenshots go along as multipart file
// uploads. On HTTP 429 we wait for Retry-After and retry, keeping the original
// order.
//
// `quiet` suppresses pings (everyone / mentions) — nothing is deleted, just
// delivered without a push notification or highlight.
class Discord(private val url: String, private val quiet: Boolean = false) {
    /**
     * Unbounded, so put() never blocks the caller.
     */
    private val queue = LinkedBlockingQueue<Pair<String, List<Pair<String, ByteArray>>>>()

    init {
        // With an empty url no thread starts and postFiles drops everything, making the instance a
        // no-op.
        if (url.isNotEmpty()) Thread {
            // A single consumer that finishes each send, retries included, before taking the next
            // keeps messages in order.
            while (true) {
                val (text, files) = queue.take()
                send(text, files)
            }
        }.apply { isDaemon = true }.start()
    }

    fun post(text: String, png: ByteArray? = null) = postFiles(text, png?.let { listOf("encounter.png" to it) } ?: emptyList())
    fun postFiles(text: String, files: List<Pair<String, ByteArray>>) {
        // Only the first 10 files are kept, the most Discord accepts per message.
        if (url.isNotEmpty()) queue.put(text to files.take(10))
    }

    private fun send(text: String, files: List<Pair<String, ByteArray>>) {
        val boundary = UUID.randomUUID().toString().replace("-", "")
        // allowed_mentions follows `quiet`, so a quiet message can't ping anyone
        // even if its text contains a mention.
        val payload = JSONObject().put("content", text.take(2000))
            .put("allowed_mentions", JSONObject().put("parse", JSONArray(
                if (quiet) emptyList<String>() else listOf("everyone", "users", "roles"))))
        val body = ByteArrayOutputStream()
        fun part(disposition: String, type: String, data: ByteArray) {
            body.write("--$boundary\r\nContent-Disposition: form-data; $disposition\r\nContent-Type: $type\r\n\r\n".toByteArray())
            body.write(data)
            body.write("\r\n".toByteArray())
        }
        // The content is cut to 2000 characters, Discord's message limit.
        part("name=\"payload_json\"", "application/json", payload.toString().toByteArray())
        files.forEachIndexed { i, (name, bytes) ->
            part("name=\"files[$i]\"; filename=\"$name\"",
                if (name.endsWith(".jpg")) "image/jpeg" else "image/png", bytes)
        }
        body.write("--$boundary--\r\n".toByteArray())

        // Six attempts in all; errors back off 3, 6, 9, 12 and 15 s, and a 429 uses up an attempt
        // too.
        repeat(6) { attempt ->
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 20_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                conn.setRequestProperty("User-Agent", "torvofen (android, 1.0)")
                conn.outputStream.use { it.write(body.toByteArray()) }
                val code = conn.responseCode
                if (code == 429) {
                    // Retry-After may be fractional seconds; missing or unparseable means 2 s.
                    // "1.5" gives a 1750 ms sleep with the margin.
                    val wait = conn.getHeaderField("Retry-After")?.toDoubleOrNull() ?: 2.0
                    conn.disconnect()
                    Thread.sleep((wait * 1000).toLong() + 250)
                    return@repeat
                }
                conn.disconnect()
                // Non-2xx codes are thrown so they share the back-off path below.
                if (code !in 200..299) throw RuntimeException("HTTP $code")
                return
            } catch (e: Exception) {
                // After the last attempt the message is logged and dropped, and the queue moves
                // on.
                if (attempt == 5) Log.print("  ! Discord message failed: ${e.message}") else Thread.sleep(3000L * (attempt + 1))
            }
        }
    }
}
