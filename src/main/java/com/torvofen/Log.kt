package com.torvofen

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Small run log: keeps the recent lines in memory and, when a file is set, appends to it. */
object Log {
    private var lastSaid: String? = null
    private val lines = ArrayDeque<String>()
    @Volatile var sink: ((String) -> Unit)? = null   // receives every logged line
    var file: File? = null

    @Synchronized fun print(msg: String) {
        for (line in msg.trimStart().lines()) { lines.addLast(line) ; while (lines.size > 300) lines.removeFirst() ; sink?.invoke(line) }
        file?.let { runCatching { it.appendText(msg.trimStart() + "\n") } }
        android.util.Log.i("torvofen", msg)
    }

    /** Log only when the message changed since last time. */
    @Synchronized fun say(msg: String) { if (msg != lastSaid) { print(msg) ; lastSaid = msg } }

    @Synchronized fun resetSay() { lastSaid = null }

    @Synchronized fun recent(): String = lines.joinToString("\n")

    @Synchronized fun last(): String = lines.lastOrNull { it.isNotBlank() } ?: ""

    fun error(e: Throwable) { file?.let { runCatching { it.appendText("${Date()}\n${e.stackTraceToString()}\n") } } }

    fun clock(): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
}
