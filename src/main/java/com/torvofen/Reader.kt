package com.torvofen

/** Interprets text read out of a screenshot. */
object Reader {
    val STATUSES = listOf("SLP", "PAR", "BRN", "PSN", "FRZ", "TOX")
    val TABS = listOf("Recovers", "Pokeballs", "Key Items", "Evolution", "Competitive",
                      "Battle Items", "Held Items", "Z-Crystals")

    fun cleanName(text: String): String {
        val t = text.split(Regex("Lv(\\.|\\s|\\d|$)", RegexOption.IGNORE_CASE))[0]
        val spaced = t.replace(Regex("[^\\p{L}\\d'-]"), " ")
        val words = spaced.split(Regex("\\s+")).filter { it.isNotEmpty() }.toMutableList()
        while (words.size > 1 && words.last().length == 1) words.removeAt(words.size - 1) // drop trailing single letters
        return words.joinToString(" ").trim()
    }

    /** One battle's text -> an Enc. */
    fun enemy(texts: List<TextHit>, icons: Pair<Boolean, Boolean>): Enc {
        val hp = (435 - Ref.BOX.t).toDouble() / Ref.BOX.h
        val end = (487 - Ref.BOX.t).toDouble() / Ref.BOX.h
        var species = ""; var level = ""; var reskin = ""; var gradient = ""; var status = ""
        for (hit in texts.sortedBy { it.x }) {
            var text = hit.text
            val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
            val badge = words.map { it.uppercase() }.filter { it in STATUSES }
            if (badge.isNotEmpty()) {
                // take the status and read on with the remaining words
                status = badge[0]
                text = words.filter { it.uppercase() !in STATUSES }.joinToString(" ")
                if (text.isEmpty()) continue
            }
            val lv = Regex("^[^\\p{L}]*Lv\\.?\\s*(\\d+)", RegexOption.IGNORE_CASE).find(text)
            if (lv != null) { level = lv.groupValues[1] ; continue }
            // the species name sits above the HP bar, in the left part of the box
            if (hit.y < hp && hit.x < 0.6) {
                species = (species + " " + cleanName(text)).trim()
                continue
            }
            if (Regex("\\p{L}").containsMatchIn(text)) {
                if (hit.y in hp..<end) reskin = (reskin + " " + text.trim()).trim()
                else if (hit.y >= end) gradient = (gradient + " " + text.trim()).trim()
            }
        }
        return Enc(species, level, reskin, gradient, status, icons.first, icons.second)
    }

    /** The tab label for an item category. Labels may be read with different spellings, so also match by word stem. */
    fun findTab(texts: List<TextHit>, want: String, split: Double, width: Int): TextHit? {
        val idx = TABS.indexOfFirst { it.equals(want, ignoreCase = true) }
        if (idx < 0) return texts.firstOrNull { it.text.equals(want, ignoreCase = true) }
        val hits = texts.filter { it.x < split }
            .mapNotNull { t -> TABS.indexOfFirst { Rules.norm(it) == Rules.norm(t.text) || Rules.sameWord(it, t.text) }.takeIf { it >= 0 }?.let { it to t } }
        if (hits.isEmpty()) return null
        val col = hits.minOf { it.second.x }
        val column = hits.filter { kotlin.math.abs(it.second.x - col) < width * 0.04 }
        column.firstOrNull { it.first == idx }?.let { return it.second }
        // the wanted tab was not read: place it by a linear fit of tab index to y over the other tabs in the column
        if (column.map { it.first }.toSet().size < 2) return null
        val n = column.map { it.first.toDouble() } ; val y = column.map { it.second.y }
        val mn = n.average() ; val my = y.average() ; var num = 0.0 ; var den = 0.0
        for (k in n.indices) num += (n[k] - mn) * (y[k] - my)
        for (k in n.indices) den += (n[k] - mn) * (n[k] - mn)
        val step = num / den
        return TextHit(want, column.map { it.second.x }.sorted()[column.size / 2], my + (idx - mn) * step)
    }

    /** Current over maximum HP read from the text, or null. */
    fun hp(text: String): Double? {
        val m = Regex("(\\d+)\\s*/\\s*(\\d+)").find(text) ?: return null
        return if (m.groupValues[2].toInt() > 0) m.groupValues[1].toInt().toDouble() / m.groupValues[2].toInt() else null
    }
}
