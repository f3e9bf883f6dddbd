package com.torvofen

/** One encounter as read off the enemy's box. */
data class Enc(
    val species: String, val level: String, val reskin: String, val gradient: String,
    val status: String, val shiny: Boolean, val tint: Boolean,
) {
    /** Its name in posts, e.g. "Shiny Eevee (Festive, Sunset)". */
    fun title(): String {
        val extra = listOf(reskin, gradient).filter { it.isNotEmpty() }
        return (listOfNotNull("Shiny".takeIf { shiny }, "Tinted".takeIf { tint }) + species).joinToString(" ") +
            if (extra.isEmpty()) "" else " (${extra.joinToString(", ")})"
    }

    /** The log line's column. */
    fun describe() = "${title()} Lv${level.ifEmpty { "?" }}${if (status.isEmpty()) "" else " $status"}"
}
