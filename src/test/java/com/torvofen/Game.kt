package com.torvofen

/** Test helper: the phone's screen and the game behind the Phone interface. Frames show the Mute
 *  badge, the battle's blocks and icons at Ref's places through [lay]; [ocr] answers with the texts
 *  shown inside the asked area; taps change what is shown. Encounters come from [queue]. */
class Game(vararg encounters: Enc) : Phone {
    val lay = Layout(Paint.MUTE, Paint.CAL)
    val queue = ArrayDeque(encounters.toList())
    var runFails = 0                       // Run taps that fail before one works
    var leaveAfter: Double? = null         // an encounter leaves by itself after this long
    var failGrabs = 0                      // grabs that throw
    var onTap: (String) -> Unit = {}       // told what each tap hit
    @Volatile var touched = 0.0

    val taps = mutableListOf<Pair<Pt, String>>()
    val sounds = mutableListOf<String>()
    val rows = mutableListOf<List<String>>()
    val pictures = mutableListOf<String>()
    val cals = mutableMapOf<String, Calibration>()
    var boxReads = 0
    var menuOpen = false

    private var enc: Enc? = null
    private var since = now()
    private var bag = false; private var tab = "Recovers"; private var picked: Pt? = null
    private var msg = ""; private var msgRead = false; private var saveMsg = false
    private val frames = object : LinkedHashMap<Frame, List<TextHit>>() {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<Frame, List<TextHit>>?) = size > 30
    }

    private fun at(text: String, x: Int, y: Int) = lay.pt(x.toDouble(), y.toDouble()).let { TextHit(text, it.x, it.y) }

    private fun shown(): List<TextHit> {
        val e = enc ?: return listOf(at("MENU", 90, 690)) + if (!menuOpen) emptyList() else
            listOf("Pokedex", "Party", "Bag", "Save", "Trainer Card").mapIndexed { i, t -> at(t, 90, 300 + 60 * i) } +
                if (saveMsg) listOf(at("Save successful!", 700, 360)) else emptyList()
        if (bag) return listOf(at("Backpack", 800, 80), at("Close", 1400, 80)) +
            Reader.TABS.mapIndexed { i, t -> at(t, 200, 150 + 60 * i) } +
            ITEMS.getValue(tab).mapIndexed { j, t -> at(t, 600, 150 + 60 * j) } +
            (picked?.let { listOf(TextHit("Use", it.x + 200, it.y + 70)) } ?: emptyList())
        return listOf(at("${e.species} d", 560, 415), at("Lv. ${e.level}", 760, 415), at(e.status, 700, 460),
            at(e.reskin, 560, 460), at(e.gradient, 560, 510), at(msg, 530, 600),
            at("Clodsire", 150, 420), at("HP 100/100", 250, 470)).filter { it.text.isNotEmpty() }
    }

    @Synchronized override fun grab(): Frame {
        if (failGrabs > 0) { failGrabs--; throw RuntimeException("boom") }
        if (enc == null && queue.isNotEmpty() && now() - since > 0.3) {
            enc = queue.removeFirst(); since = now(); msg = "What should Clodsire do?"
        }
        val e = enc
        if (e != null && (msgRead || leaveAfter?.let { now() - since > it } == true)) { enc = null; msgRead = false; since = now() }
        val p = Paint(2000, 900)
        enc?.let {
            p.mute(lay.mute)
            if (!bag) {
                p.battle(lay)
                if (it.shiny) p.fill(lay.box(Ref.ICONS), intArrayOf(30, 30, 200))
            }
            picked?.let { u -> p.fill(Box(u.x.toInt() + 120, u.y.toInt() + 45, u.x.toInt() + 280, u.y.toInt() + 95), intArrayOf(60, 220, 90)) }
        }
        return p.frame().also { frames[it] = shown() }
    }

    @Synchronized override fun ocr(frame: Frame, area: Box, zoom: Double): List<TextHit> {
        val a = frame.clip(area)
        val hits = frames.getValue(frame).filter { it.x >= a.l && it.x < a.r && it.y >= a.t && it.y < a.b }
        if (a.w < frame.width / 2 && hits.any { it.text.endsWith(" d") }) boxReads++
        return hits
            .onEach { if (it.text == msg && "caught" in msg) msgRead = true }
            .map { TextHit(it.text, (it.x - a.l) / a.w, (it.y - a.t) / a.h) }
    }

    @Synchronized override fun tap(x: Double, y: Double) {
        val hit = shown().minByOrNull { (it.x - x) * (it.x - x) + (it.y - y) * (it.y - y) }
            ?.takeIf { (it.x - x) * (it.x - x) + (it.y - y) * (it.y - y) < 40.0 * 40 }?.text
        fun on(ref: Box) = lay.box(ref).let { x >= it.l && x < it.r && y >= it.t && y < it.b }
        val what = when {
            enc != null && !bag && on(Ref.RUN) -> "run"
            enc != null && !bag && on(Ref.BAG) -> "bag"
            on(Ref.IDLE_SPOT) -> "idle"
            else -> hit ?: "nothing"
        }
        taps.add(Pt(x, y) to what)
        when {
            what == "run" -> if (runFails-- <= 0) { enc = null; since = now() }
            what == "bag" -> { bag = true; tab = "Recovers" }
            what in ITEMS -> { tab = what; picked = null }
            bag && ITEMS.getValue(tab).contains(what) -> picked = Pt(x, y)
            what == "Use" -> { bag = false; picked = null; msg = "Gotcha! ${enc?.species} was caught!" }
            what == "MENU" -> menuOpen = !menuOpen
            what == "Save" -> saveMsg = true
            what.startsWith("Save successful") -> saveMsg = false
        }
        onTap(what)
    }

    override fun swipe(x0: Double, y0: Double, x1: Double, y1: Double, seconds: Double) {}
    override fun robloxInFront() = true
    override fun focusRoblox() {}
    override fun touchedAt() = touched
    override fun placeButton(mute: Box?) {}
    override fun buttonBox(): Box? = null
    @Synchronized override fun sound(kind: String) { sounds.add(kind) }
    override fun label() = "test"
    @Synchronized override fun loadCalibration(key: String) = cals[key]
    @Synchronized override fun saveCalibration(key: String, cal: Calibration) { cals[key] = cal }
    @Synchronized override fun logEncounter(row: List<String>) { rows.add(row) }
    @Synchronized override fun savePicture(png: ByteArray, name: String) = "$name.png".also { pictures.add(name) }
    override fun png(f: Frame, area: Box?, maxWidth: Int) = byteArrayOf(1, 2, 3)
    override fun markedShot(f: Frame, from: Pt, to: Pt?, maxWidth: Int) = byteArrayOf(4, 5, 6)
    override fun drawLayout(f: Frame, lay: Layout) = byteArrayOf(7, 8, 9)

    companion object {
        val ITEMS = Reader.TABS.associateWith { listOf("Full Restore", "Max Elixir") } +
            ("Pokeballs" to listOf("Poke Ball", "Quick Ball", "Dream Ball", "Repeat Ball"))
    }
}
