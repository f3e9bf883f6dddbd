package com.torvofen

import kotlin.math.absoluteValue

/** The hunting loop: waits for encounters, reads them, and runs, catches or reports. */
class Hunter(
    private val phone: Phone,
    private val cfg: Config,
    private val watch: Boolean,
    private val debugMode: Boolean = false,
) {
    companion object {
        const val AFK_EVERY = 900.0      // seconds without a tap before an anti-AFK tap
        const val GONE_AFTER = 1.0       // seconds without the Mute button before an encounter counts as gone
        const val SAVE_EVERY = 125.0     // seconds between save attempts
        const val SEEN_AFTER = 0.4       // seconds the Mute button must stay before reading the encounter
        const val TURN_TIMEOUT = 60.0    // seconds to wait for a battle turn to come back
    }

    // In debug mode every encounter is caught, then the game is saved.
    private val notify = cfg.notify +
        if (debugMode) listOf(mapOf("species" to "any")) else emptyList()
    @Volatile var stopped = false
    @Volatile var calibrateNext = false

    // Set while a battle action runs: pausing then abandons the action.
    @Volatile private var busy = false
    private var actions = 0  // actions taken so far, numbers the trail of screenshots

    @Volatile
    var running = true
        private set

    private class Read(val enc: Enc, val f: Frame, val lay: Layout)  // a settled reading

    private val discord = Discord(cfg.webhook)                   // encounter notices, for you
    // The debug feed, unless it is the same webhook as the main one.
    private val debug = Discord(
        if (cfg.debugWebhook != cfg.webhook) cfg.debugWebhook else "", true,
    )
    // The trail of status lines, flushed to the debug feed with every report
    // and by a background thread every few seconds.
    private val lines = mutableListOf<String>()
    // Pictures taken before each action, shipped in batches of ten.
    private val shots = mutableListOf<Pair<String, ByteArray>>()
    private var cal = Calibration()
    private var calKey = ""
    private var calSaved = false   // a fit for this screen is loaded or measured
    private var lastClick = now()

    private fun trace(msg: String) = Log.print("    $msg")

    private fun post(text: String, png: ByteArray? = null) {
        discord.post(text, png); report(text, png)
    }

    // Everything goes to the debug feed, after the trail and shots gathered so far.
    private fun report(text: String, png: ByteArray? = null) {
        flushLines(); flushShots(); debug.post("`${phone.label()}` $text", png)
    }

    // Posts the gathered trail in chunks of at most 1,800 characters; a longer
    // single line is cut.
    private fun flushLines() {
        // The trail is copied and cleared under the lock, and posting happens after it is
        // released. This way Log.sink doesn't wait on the network.
        val batch = synchronized(lines) { lines.toList().also { lines.clear() } }
        val chunk = StringBuilder()
        for (line in batch) {
            // A line that would push the chunk past 1,800 characters starts a new chunk.
            if (chunk.length + line.length > 1800) {
                debug.post("`${phone.label()}` ```\n$chunk```"); chunk.clear()
            }
            chunk.append(line.take(1800)).append('\n')
        }
        if (chunk.isNotBlank()) debug.post("`${phone.label()}` ```\n$chunk```")
    }

    // The trail streams to the debug feed every five seconds, and whatever is
    // left when the program stops is flushed on the way out.
    private fun streamLines() {
        Log.sink = { line -> if (line.isNotBlank()) synchronized(lines) { lines.add(line) } }
        Thread {
            while (!stopped) {
                // An interrupt leaves the loop, and the final flush below still runs.
                try { Thread.sleep(5000) } catch (_: InterruptedException) { break }
                flushLines()
                flushShots()
            }
            flushLines()
            flushShots()
        }.apply { isDaemon = true; start() }
    }

    fun toggle() {
        if (running) {
            running = false
            Log.print("\n|| off (tap ON to carry on)")
            phone.sound("paused")
        } else {
            Log.print("\n>> on")
            phone.sound("resumed")
            running = true
        }
    }

    // Sleep, checking before and after whether we were stopped, or paused in
    // the middle of a battle action.
    private fun nap(seconds: Double) {
        // Paused is thrown only while busy is set. Outside a battle action, a pause is handled by
        // waitRunning instead.
        if (stopped) throw Stopped()
        if (busy && !running) throw Paused()
        Thread.sleep((seconds * 1000).toLong())
        if (stopped) throw Stopped()
        if (busy && !running) throw Paused()
    }

    // Run one battle action. A pause in the middle of it hands the battle over
    // to you: the action is dropped, not reported as a failure.
    private fun <T> acting(what: () -> T): T? {
        busy = true
        try {
            return what()
        } catch (_: Paused) {
            Log.print("  switched off mid-battle: it's yours")
            report("switched off mid-battle")
            return null
        } finally {
            busy = false
        }
    }

    private fun ocr(f: Frame, area: Box, zoom: Double = 1.0): List<TextHit> {
        val chip = phone.buttonBox()
        val a = f.clip(area)
        // Drop words read under our own on-screen button.
        return phone.ocr(f, area, zoom).filterNot {
            // OCR positions are fractions of the clipped area. They are turned into screen pixels
            // and dropped when they fall within 4 px of our button.
            chip != null && (a.l + it.x * a.w).toInt() in (chip.l - 4)..(chip.r + 4) &&
                (a.t + it.y * a.h).toInt() in (chip.t - 4)..(chip.b + 4)
        }
    }

    private fun waitRunning() {
        while (!running) nap(0.2)
    }

    // Never exit on an error: one bad encounter shouldn't end the hunt.
    // Warn on Discord (with the traceback) and carry on.
    fun run() {
        streamLines()
        while (true) {
            try {
                hunt()
            } catch (e: Exception) {
                // Once stopped is set, whatever exception surfaces ends run instead of restarting
                // the hunt.
                if (e is Stopped || stopped) {
                    Log.print("stopped."); report("stopped"); Log.sink = null
                    return
                }
                Log.error(e)
                Log.print("! ${e.javaClass.simpleName}: ${e.message} (restarting)")
                discord.post("torvofen hit an error and restarted: ${e.javaClass.simpleName}: ${e.message}")
                // The traceback is cut to 1,700 characters so the message stays under Discord's
                // 2,000-character limit.
                report("error, restarted:\n```\n${e.stackTraceToString().take(1700)}\n```")
                // Any exception during the 5 s pause ends run, including Stopped when the hunt is
                // stopped while waiting.
                try { nap(5.0) } catch (_: Exception) { Log.sink = null; return }
            }
        }
    }

    private fun keepRobloxInFront() {
        if (!phone.robloxInFront()) {
            Log.say("  (bringing Roblox back to the front)")
            phone.focusRoblox()
        }
    }

    private fun tap(p: Pt) {
        keepRobloxInFront(); lastClick = now()
        actionShot(p, null)
        phone.tap(p.x, p.y)
    }

    // Swipes go through here too, for the shots.
    private fun swipe(x0: Double, y0: Double, x1: Double, y1: Double, seconds: Double) {
        actionShot(Pt(x0, y0), Pt(x1, y1))
        phone.swipe(x0, y0, x1, y1, seconds)
    }

    // The most recent frame we saw, and when: reused for a shot if it is fresh.
    private var lastFrame: Frame? = null
    private var lastFrameAt = 0.0

    private fun grab(): Frame {
        return phone.grab().also { lastFrame = it; lastFrameAt = now() }
    }

    // In debug mode, a marked picture of the screen before every tap or swipe.
    private fun actionShot(from: Pt, to: Pt?) {
        if (!debugMode) return
        // A frame younger than 1.5 s is reused for the shot so that no extra grab is needed.
        val f = lastFrame?.takeIf { now() - lastFrameAt < 1.5 } ?: grab()
        val what = if (to == null) "tap (${from.x.toInt()}, ${from.y.toInt()})"
            else "swipe (${from.x.toInt()}, ${from.y.toInt()}) to (${to.x.toInt()}, ${to.y.toInt()})"
        actions++
        val caption = "#$actions ${Log.clock()} $what, ${Log.last().trim()}"
        val jpg = phone.markedShot(f, from, to, 720)
        // The add and the size check share one lock. The flush runs outside it because flushShots
        // takes the same lock.
        val full = synchronized(shots) { shots.add(caption to jpg); shots.size >= 10 }
        if (full) flushShots()
    }

    // One debug message per batch of shots, the captions listed in order.
    private fun flushShots() {
        val batch = synchronized(shots) { shots.toList().also { shots.clear() } }
        if (batch.isEmpty()) return
        val label = batch.joinToString("\n") { it.first.take(180) }
        debug.postFiles("`${phone.label()}` before each action:\n$label",
            batch.mapIndexed { i, (_, jpg) -> "action$i.jpg" to jpg })
    }

    private fun tap(t: TextHit) {
        tap(Pt(t.x, t.y))
    }

    private class Turn(val outcome: String, val f: Frame?, val lay: Layout, val msgs: List<String>)

    /** One look at the screen: the frame, and the layout around the Mute button
     *  if it is in sight. A new screen size loads its saved calibration. */
    private fun look(hint: Box?): Pair<Frame, Layout?> {
        val f = grab()
        val key = "${f.width}x${f.height}"
        /**
         * A saved calibration is loaded only when the screen size changes. calSaved tells later
         * code whether a fit for this size exists.
         */
        if (key != calKey) {
            calKey = key
            val saved = phone.loadCalibration(key)
            cal = saved ?: Calibration()
            calSaved = saved != null
        }
        val mute = Vision.findMute(f, hint)
        if (mute != null) phone.placeButton(mute)
        val lay = if (mute != null) Layout(mute, cal) else null
        return f to lay
    }

    private fun autoCalibrate(f: Frame, mute: Box): Boolean {
        val fit = Calibrate.fit(f, mute) ?: return false
        // Only a real change is news: small differences between fits aren't reported.
        val changed = if (!calSaved) true else {
            // A scale change above 0.003 or an offset change above 2 px is reported. For example,
            // kx going from 1.000 to 1.002 is not reported, but dx moving 3 px is.
            val kMoved = listOf(fit.kx - cal.kx, fit.ky - cal.ky).any { it.absoluteValue > 0.003 }
            if (kMoved) true else listOf(fit.dx - cal.dx, fit.dy - cal.dy).any { it.absoluteValue > 2.0 }
        }
        // The fit is stored and saved every time, even when the change is too small to report.
        cal = fit; calSaved = true
        phone.saveCalibration(calKey, fit)
        if (changed) {
            val what = "calibrated for this $calKey screen: ${"%.3f".format(fit.kx)} across, " +
                "${"%.3f".format(fit.ky)} down, within ${"%.0f".format(fit.miss)} px"
            Log.print("  $what")
            report(what, phone.drawLayout(f, Layout(mute, fit)))
        }
        // On request, the layout is drawn on a saved picture for checking by eye.
        if (calibrateNext) {
            calibrateNext = false
            Log.print("  the layout is drawn on ${phone.savePicture(phone.drawLayout(f, Layout(mute, fit)), "calibration")}: the boxes should sit on the game's")
        }
        return true
    }

    // The whole screen, with word positions in full-screen pixels.
    private fun screenTexts(f: Frame): List<TextHit> =
        ocr(f, Box(0, 0, f.width, f.height)).map { TextHit(it.text.trim(), it.x * f.width, it.y * f.height) }

    private fun regionText(f: Frame, lay: Layout, b: Box): String =
        ocr(f, lay.box(b)).joinToString(" ") { it.text }

    private fun readEnemy(f: Frame, lay: Layout): Enc {
        // A box drawn smaller than the reference is zoomed back up before reading.
        val zoom = if (lay.s < 1) 1 / lay.s else 1.0
        return Reader.enemy(ocr(f, lay.box(Ref.BOX), zoom), Vision.icons(f, lay))
    }

    private fun trouble(msg: String, f: Frame) {
        val png = phone.png(f, null, 1200)
        Log.say("  ($msg, screenshot: ${phone.savePicture(png, "trouble")})")
        post("torvofen: $msg.", png)
    }

    // The same reading twice in a row is the real encounter: a single frame is
    // never trusted.
    private fun readEncounter(mute: Box): Read? {
        var hint: Box? = mute; var prev: Enc? = null; var gone: Double? = null
        // calAt starts at zero so the first calibration isn't delayed.
        val start = now(); var warned = false; var calAt = 0.0
        while (true) {
            val (f, lay) = look(hint)
            if (lay == null) {
                // A short gap may just be a flicker; a longer one ends the encounter.
                gone = gone ?: now()
                if (now() - gone!! > GONE_AFTER) return null
                nap(0.1); continue
            }
            gone = null; hint = lay.mute
            if (!watch) keepRobloxInFront()
            val menu = Vision.menuReady(f, lay)
            val chat = Vision.chatShowing(f, lay)
            val readable = menu && !chat && Vision.boxVisible(f, lay)
            // The menu is there but the box can't be read: try closing the chat window.
            if (!readable && menu && now() - start > 2.0 && !watch &&
                now() - chatClosedAt > 3 && closeChat(f, screenTexts(f))) continue
            // Measure the layout when none is saved, when asked to, or when the
            // box has stayed unreadable for a while.
            if (now() - calAt > 2.0 && (!calSaved || calibrateNext ||
                    (!readable && now() - start > 3))) {
                calAt = now()
                if (autoCalibrate(f, lay.mute)) continue
            }
            if (readable) {
                val enc = readEnemy(f, lay)
                // prev changes only on readable frames. The two matching reads must be readable,
                // but unreadable frames may fall between them. An empty species never counts as a
                // match.
                if (enc.species.isNotEmpty() && enc == prev) return Read(enc, f, lay)
                prev = enc
            }
            // The trouble notice goes out once per encounter and waiting goes on. Only the Mute
            // button disappearing ends this loop without a reading.
            if (now() - start > 15 && !warned) {
                val why = when {
                    chat -> "chat is covering the enemy's box (close it in Roblox)"
                    menu -> "can't read the enemy's box"
                    else -> "no Fight/Run menu"
                }
                trouble("$why for 15 s, waiting", f); warned = true
            }
            nap(0.2)
        }
    }

    // One Run tap may not do it: the encounter ends when frames stop showing it.
    private fun runAway(lay0: Layout): Boolean {
        var lay = lay0; var tapped = 0.0; var gone: Double? = null
        val start = now(); var f: Frame? = null
        while (now() - start < 20) {
            waitRunning()
            val (img, cur) = look(lay.mute); f = img
            if (cur == null) {
                gone = gone ?: now()
                if (now() - gone!! > GONE_AFTER) return true
            } else {
                gone = null; lay = cur
                // Run is tapped again at most every 2.5 s while the menu shows. A tap time above
                // zero means an earlier tap had no effect.
                if (Vision.menuReady(img, lay) && now() - tapped > 2.5) {
                    if (tapped > 0) Log.say("  run failed, trying again")
                    tap(lay.pt(Ref.RUN)); tapped = now()
                }
            }
            nap(0.15)
        }
        f?.let { trouble("still in the encounter 20 s after tapping Run", it) }
        return false
    }

    private fun closeBag(texts: List<TextHit>) {
        texts.firstOrNull { it.text.equals("close", true) }?.let { tap(it) }
    }

    // Roblox's chat window can cover the game; it is closed at most once every
    // three seconds.
    private var chatClosedAt = 0.0

    private fun closeChat(f: Frame, texts: List<TextHit>): Boolean {
        val chatShown = texts.any { "tap here to chat" in it.text.lowercase() }
        // chatClosedAt is shared with readEncounter, so both keep to the 3 s spacing.
        if (!chatShown || now() - chatClosedAt < 3) return false
        chatClosedAt = now()
        val button = Vision.chatButton(f)
        if (button == null) { trace("the chat window is open over the game, and Roblox's chat button wasn't found"); return false }
        trace("the chat window is open over the game: closing it")
        tap(button)
        return true
    }

    // Waits up to four seconds for the battle menu; without it the battle is over.
    private fun ensureBattle(lay: Layout) {
        val end = now() + 4
        while (now() < end) {
            val f = grab(); val mute = Vision.findMute(f, lay.mute)
            // A fresh Mute box with the current calibration, so a moved panel is still judged
            // correctly.
            if (mute != null && Vision.menuReady(f, Layout(mute, cal))) return
            nap(0.4)
        }
        throw BattleOver()
    }

    private fun useItem(lay: Layout, tab: String, item: String, target: String? = null): Boolean {
        ensureBattle(lay)
        trace("bag: opening it for $item")
        tap(lay.pt(Ref.BAG))
        // Screen x of reference x 1100. Item rows lie to its left, and the tab column and search
        // box lie to its right.
        val split = lay.pt(1100.0, 0.0).x
        // Vertical scale of the bag's rows on this screen.
        val v = lay.s * lay.cal.ky
        var step = "tab"; var pickedAt = 0.0; var tabAt = 0.0; var rowY = 0.0; var picks = 0; var end = now() + 12
        var lastRowY: Double? = null; var missing = 0; var reopened = false
        var tabHit: TextHit? = null; var searched = false
        var texts = listOf<TextHit>(); val openedAt = now(); var f: Frame? = null
        val scroll = Scroll()
        while (now() < end) {
            nap(0.4)
            val img = grab(); f = img; texts = screenTexts(img)
            // Closing the chat extends the deadline to give the bag at least 3 s more.
            if (closeChat(img, texts)) { end = maxOf(end, now() + 3); continue }
            // The bag is up while its Backpack title or its Pokeballs tab can be read.
            val bagUp = texts.any { it.text.equals("backpack", true) } ||
                Reader.findTab(texts, "Pokeballs", split, img.width) != null
            missing = if (bagUp) 0 else missing + 1
            // The bag is taken as closed after three reads in a row without it, and not in the
            // first 2 s. It is opened again at most once, and only while the battle menu is up.
            if ((step == "tab" || step == "item") && missing >= 3 && now() - openedAt > 2) {
                if (!reopened && Vision.menuReady(img, lay)) {
                    trace("bag: it closed, opening it again")
                    tap(lay.pt(Ref.BAG)); reopened = true; missing = 0; step = "tab"
                    continue
                }
                val chatOpen = texts.any { "tap here to chat" in it.text.lowercase() }
                trace("bag: it isn't open anymore${if (chatOpen) " (the chat window is open)" else ""}")
                break
            }

            when (step) {
                "tab" -> Reader.findTab(texts, tab, split, img.width)?.let { tabHit = it
                    // findTab may return a hit it worked out instead of one OCR read. The identity
                    // check (===) against the read list tells the two apart.
                    val real = texts.any { h -> h === it }  // read by OCR, not worked out
                    trace("bag: $tab tab at (${it.x.toInt()}, ${it.y.toInt()})${if (real) "" else ", worked out from the tabs around it"}"); tap(it); step = "item"; tabAt = now() }
                "item" -> {
                    // Only the left column holds the item rows.
                    val row = texts.filter { Rules.norm(it.text) == Rules.norm(item) && it.x < split }
                        .minWithOrNull(compareBy({ it.y }, { it.x }))
                    // The first sighting of the row only records its y. The tap needs a second
                    // read within 6 * v of that y. With v = 1 that is 6 px; with v = 0.5 it is 3
                    // px.
                    if (row != null && (lastRowY == null || (row.y - lastRowY!!).absoluteValue > 6 * v)) {
                        // The row must be read at the same place twice before it is tapped.
                        lastRowY = row.y
                    } else if (row != null) {
                        rowY = row.y
                        // The row's quantity label ("x3").
                        val quantity = texts.firstOrNull { Regex("x[\\d,.]+", RegexOption.IGNORE_CASE).matches(it.text) && (it.y - rowY).absoluteValue < 30 * v }
                        // Each new pick taps a different spot on the row: its name,
                        // then its quantity, then halfway between them.
                        val pt = if (picks == 0 || quantity == null) Pt(row.x, row.y)
                            else if (picks == 1) Pt(quantity.x, row.y)
                            else Pt((row.x + quantity.x) / 2.0, row.y)
                        trace("bag: tapping $item (${quantity?.text ?: "?"} in the bag) at (${pt.x.toInt()}, ${pt.y.toInt()})")
                        tap(pt); step = "use"; pickedAt = now()
                    } else if (now() - tabAt > 1.5 && now() > scroll.at) {
                        // Before scrolling, warn once about a search left typed in
                        // the bag's search box, which hides the other rows.
                        if (!searched) {
                            searched = true
                            texts.firstOrNull { it.x > split && it.text == it.text.uppercase() && Regex("[A-Z]{2}").containsMatchIn(it.text) }
                                ?.let { Log.say("  (the bag's search box says \"${it.text}\": clear it in Roblox, it hides the rest)") }
                        }
                        if (!scroll.next(tabHit, texts, split, texts.filter { it.x < split }.map { it.text }.toSet())) {
                            trace("bag: looked through $tab, no $item"); break
                        }
                        end = maxOf(end, now() + 4); lastRowY = null
                    }
                }

                // Check that the selected item is ours before tapping Use.
                "use" -> {
                    val use = Vision.findUseButton(img, rowY)
                        ?: texts.firstOrNull { it.text.equals("use", true) && it.y > rowY }
                            ?.let { Pt(it.x, it.y) }
                    // The selected item's name sits above and left of the Use button.
                    val named = use?.let { b ->
                        texts.filter { (b.y - it.y) in 0.0..(140 * v) && it.x < b.x } }.orEmpty()
                    when {
                        use != null && named.any { Rules.norm(it.text) == Rules.norm(item) } -> {
                            trace("bag: $item is selected: Use"); tap(use)
                            if (target == null) return true
                            step = "target"
                        }
                        // Nothing is selected yet and the pick is under 2.5 s old, so wait another
                        // round.
                        named.isEmpty() && now() - pickedAt <= 2.5 -> Unit
                        else -> {
                            val shown = named.minByOrNull { it.y }?.text ?: "nothing"
                            // Each wrong selection counts as a pick, and the fourth wrong one
                            // gives up.
                            picks++
                            if (picks > 3) { trace("bag: $shown is selected, not $item: giving up"); break }
                            trace("bag: $shown is selected, not $item: picking it again")
                            step = "item"; lastRowY = null
                        }
                    }
                }

                "target" -> if (texts.any { it.text.lowercase().startsWith("choose a pokemon") }) {
                    // This step is reached only after Use with a non-null target.
                    texts.firstOrNull { Rules.sameWord(target!!, it.text) }?.let { trace("bag: giving it to $target"); tap(it); return true }
                }
            }
        }
        // The item couldn't be used: a screenshot and the words read go to the debug feed.
        val shot = f?.let { phone.savePicture(phone.png(it, null, 1200), "bag") } ?: "-"
        val read = texts.joinToString(", ") { it.text }
        Log.say("  (couldn't use $item: $shot, text read: ${read.take(300)})")
        report("couldn't use $item (step: $step). Read: ${read.take(1200)}", f?.let { phone.png(it, null, 1200) })
        // Taps the first "close" read on screen, if there is one.
        closeBag(texts); return false
    }

    private fun useMove(lay: Layout, move: String): String {
        ensureBattle(lay); tap(lay.pt(Ref.FIGHT))
        val v = lay.s * lay.cal.ky
        val end = now() + 6
        while (now() < end) {
            nap(0.4)
            val img = grab(); val texts = screenTexts(img)
            if (closeChat(img, texts)) continue
            // The PP counts ("12/15") sit below the row of move names, in the same order.
            val hit = texts.firstOrNull { it.text.equals(move, true) } ?: continue
            // Names in the move row hold no digits, which keeps PP counts out of it. They are
            // sorted left to right, so their index lines up with the PP counts read below. For
            // moves at x 200, 500 and 800 with counts 10/10, 0/15 and 5/5, a hit at x 500 gives
            // index 1 and 0 PP.
            val row = texts.filter { (it.y - hit.y).absoluteValue < 15 * v && !Regex("\\d").containsMatchIn(it.text) }.map { it.x }.sorted()
            val below = texts.sortedBy { it.y }.filter { it.y - hit.y > 20 * v && it.y - hit.y < 120 * v }
            val pps = below.flatMap { Regex("(\\d+)\\s*/\\s*(\\d+)").findAll(it.text).map { m -> m.groupValues[1].toInt() } }
            val i = row.indexOf(hit.x)
            // If the names and counts can't be paired by index, the move is tapped anyway.
            if (i in pps.indices && pps[i] == 0) {   // no PP left: back out of the move menu
                trace("fight: $move has no PP left, back")
                texts.firstOrNull { it.text.equals("back", true) }?.let { tap(it) }
                return "no pp"
            }
            val ppNote = if (i in pps.indices) " (${pps[i]} PP)" else ""
            trace("fight: $move$ppNote"); tap(hit); return "used"
        }
        trace("fight: didn't find $move in the move menu"); return "no menu"
    }

    // Waits until the battle asks for the next move, says the Pokémon was
    // caught, or ends. A battle counts as ended only after the Mute button has
    // been gone for four seconds.
    private fun waitTurn(lay0: Layout): Turn {
        var lay = lay0; val start = now(); val msgs = mutableListOf<String>()
        var seen = false; var gone: Double? = null; var f: Frame? = null
        while (now() - start < TURN_TIMEOUT) {
            nap(0.25)
            val (img, cur) = look(lay.mute); f = img
            if (cur == null) {
                if (seen) {
                    gone = gone ?: now()
                    // The button must have been seen once and then gone for over 4 s. If it is
                    // never seen, the loop runs until TURN_TIMEOUT.
                    if (now() - gone!! > 4) {
                        return Turn(if (msgs.any { "caught" in it.lowercase() }) "caught" else "over", img, lay, msgs)
                    }
                }
                continue
            }
            seen = true; gone = null; lay = cur
            val msg = regionText(img, cur, Ref.MSG)
            // Consecutive repeats of the same message are kept once.
            if (msg.isNotEmpty() && (msgs.isEmpty() || msgs.last() != msg)) msgs.add(msg)
            val m = msg.lowercase()
            if ("was caught" in m || "gotcha" in m) return Turn("caught", img, cur, msgs)
            // The battle asks what our Pokémon "should" do next.
            if (now() - start > 1.5 && Vision.menuReady(img, cur) && "should" in m)
                return Turn("turn", img, cur, msgs)
        }
        return Turn("timeout", f, lay, msgs)
    }

    /** Tries to catch the encounter; a battle that ends on its own is reported as "over". */
    private fun catch_(enc: Enc, f0: Frame, lay0: Layout): Pair<String, String> {
        var balls = 0; var turns = 0
        return try {
            // The callback keeps the counts current, so a BattleOver thrown mid-turn still reports
            // them.
            catching(enc, f0, lay0) { nb, nt -> balls = nb; turns = nt }
        } catch (_: BattleOver) {
            Log.print("  the battle is over")
            "over" to "$balls ball(s), $turns turns"
        }
    }

    private fun catching(enc: Enc, f0: Frame, lay0: Layout, progress: (Int, Int) -> Unit): Pair<String, String> {
        // The lead's name comes from the "What should X do" prompt. It is empty when that text
        // can't be read.
        val lead = Regex("should (.+?) do").find(regionText(f0, lay0, Ref.MSG))?.groupValues?.get(1) ?: ""
        val legendary = Rules.fieldOk("legendary", enc.species)
        val maxBalls = cfg.num(if (legendary) "legendary_max_balls" else "max_balls").toInt()
        val maxTurns = cfg.num(if (legendary) "legendary_max_turns" else "max_turns").toInt()
        val balls = mutableListOf<String>(); var heals = 0; var elixirs = 0; var turns = 0
        var f = f0; var lay = lay0; var cur = enc; var drowsy = false
        Log.print("  catching ${enc.title()} Lv${enc.level.ifEmpty { "?" }} with ${lead.ifEmpty { "?" }}: up to $maxBalls balls, $maxTurns turns${if (legendary) " (legendary)" else ""}")
        while (true) {
            val hp = regionText(f, lay, Ref.PLAYER_BOX).let(Reader::hp)
            var ball: String? = null
            Log.print("  turn ${turns + 1}: ${lead.ifEmpty { "ours" }} at ${hp?.let { "${(it * 100).toInt()}%" } ?: "? HP"}, ${cur.species} ${cur.status.ifEmpty { "no status" }}${if (drowsy) ", drowsy" else ""}")
            when {
                // Only the first turn uses first_ball, and only when it is set.
                turns == 0 && cfg.str("first_ball").isNotEmpty() -> ball = cfg.str("first_ball")
                // Heal when our HP runs low.
                hp != null && hp < cfg.num("heal_below") && heals < 5 -> {
                    trace("low HP: ${cfg.str("heal_item")}")
                    if (!useItem(lay, "Recovers", cfg.str("heal_item"), lead)) return "no bag" to "${cfg.str("heal_item")} failed"
                    heals++
                }
                cur.status == "SLP" -> ball = cfg.str("asleep_ball")
                cur.status.isNotEmpty() -> ball = cfg.str("awake_ball")
                Rules.sameWord(cfg.str("sleep_with"), lead) -> {
                    // Alternate the sleep move and the guard move.
                    val move = cfg.str(if (drowsy) "guard_move" else "sleep_move")
                    when (useMove(lay, move)) {
                        "used" -> drowsy = !drowsy
                        "no pp" -> if (elixirs < 3) {
                            trace("$move is out of PP: ${cfg.str("pp_item")}")
                            if (!useItem(lay, "Recovers", cfg.str("pp_item"), lead)) return "no bag" to "${cfg.str("pp_item")} failed"
                            elixirs++
                        } else ball = cfg.str("awake_ball")
                        else -> ball = cfg.str("awake_ball")
                    }
                }
                else -> ball = cfg.str("awake_ball")
            }
            ball?.let {
                // The cap is checked before each throw, so max_balls of 0 gives up at the first
                // ball.
                if (balls.size >= maxBalls) return "gave up" to "${balls.size} balls"
                trace("throwing a $it (#${balls.size + 1})")
                if (!useItem(lay, "Pokeballs", it)) return "no bag" to "$it failed"
                balls.add(it)
            }
            val turn = waitTurn(lay); lay = turn.lay
            // A turn is counted only after waitTurn returns.
            progress(balls.size, ++turns)
            Log.print("  turn $turns: ${turn.outcome}${if (turn.msgs.isNotEmpty()) ". The battle said: ${turn.msgs.joinToString(" / ")}" else ""}")
            if (debugMode) turn.f?.let { report("catch turn $turns: ${turn.outcome}", gameShot(it, turn.lay)) }
            val tally = "${balls.size} ball(s), last ${balls.lastOrNull() ?: "-"}, $turns turns"
            val tf = turn.f
            if (turn.outcome != "turn" || tf == null) return turn.outcome to tally
            f = tf
            // Once the enemy falls asleep, the next sleep-with turn uses the sleep move again.
            if (turn.msgs.any { "fell asleep" in it.lowercase() }) drowsy = false
            // Checked after the turn is played, so exactly max_turns turns are taken.
            if (turns >= maxTurns) return "gave up" to tally
            if (Vision.chatShowing(f, lay) || !Vision.boxVisible(f, lay)) {
                trace("can't see its box this turn"); nap(1.0); continue
            }
            val next = readEnemy(f, lay)
            // A different Pokémon in the box means ours is gone: counted as caught.
            if (next.species.isNotEmpty() && !Rules.sameMon(next, enc)) return "caught" to tally
            cur = next
        }
    }

    // ---- loop ---------------------------------------------------------------

    // The game menu's entries: two of them on screen means the menu is open.
    private val MENU_ITEMS = listOf("Pokedex", "Party", "Bag", "PokeBoosters", "Save", "Trainer Card", "Codes")

    private fun menuOpen(texts: List<TextHit>): Boolean =
        texts.count { t -> MENU_ITEMS.any { Rules.norm(it) == Rules.norm(t.text) || Rules.sameWord(it, t.text) } } >= 2

    // The MENU tab that opens and closes the game menu.
    private fun menuTab(texts: List<TextHit>): TextHit? =
        texts.firstOrNull { Rules.norm(it.text) == "menu" }

    private var saveWait = 0   // seconds the game tells us to wait before saving again
    private val SAVE_WAIT = Regex("wait\\s+(\\d+)\\s+more\\s+second", RegexOption.IGNORE_CASE)

    // MENU -> Save -> read the game's message -> close with MENU. Save is
    // tapped again up to twice if no message shows.
    private fun saveGame(): Boolean {
        var f = grab(); var texts = screenTexts(f); val tab0 = menuTab(texts)
        // Never while an encounter is on screen.
        if (tab0 == null || Vision.findMute(f) != null) return false
        trace("save: MENU at (${tab0.x.toInt()}, ${tab0.y.toInt()})")
        tap(tab0); var step = "save"; var saved = false; var shown = false; var savedAt = 0.0; var tries = 0
        val end = now() + 20
        while (now() < end) {
            nap(0.4); f = grab(); texts = screenTexts(f)
            if (closeChat(f, texts)) continue
            when (step) {
                "save" -> {
                    // An encounter started: stop tapping.
                    if (Vision.findMute(f) != null) return false
                    val save = texts.firstOrNull { Rules.norm(it.text) == "save" }
                    if (save != null && menuOpen(texts)) {
                        trace("save: tapping Save")
                        tap(save); step = "message"; savedAt = now()
                    }
                }
                "message" -> {
                    val msg = texts.firstOrNull { saveMessage(it.text) }
                    if (msg != null) {
                        if (!shown) trace("save: the game says \"${msg.text}\"")
                        // Once any message says successful, the result stays true even if a later
                        // message doesn't.
                        saved = saved || "successful" in msg.text.lowercase()
                        SAVE_WAIT.find(msg.text)?.let { saveWait = it.groupValues[1].toInt() }
                        shown = true    // dismiss it
                        // The message is tapped away and read again. When no message is left, the
                        // menu is closed.
                        tap(msg); nap(0.6)
                    } else if (shown) step = "close"
                    else if (now() - savedAt > 4) {
                        // Save is tapped again at most twice. After that the loop waits in this
                        // step until the 20 s deadline.
                        if (tries < 2) { trace("save: no message yet, tapping Save again"); step = "save" }
                        tries++
                    }
                }
            }
            // Runs in the same pass, so a step set to "close" above is acted on at once.
            when (step) {
                "close" -> // Close the menu with the MENU tab once it is seen open.
                    if (menuOpen(texts)) {
                        menuTab(texts)?.let { trace("save: closing the menu"); tap(it); step = "closed" }
                    }
                "closed" -> if (!menuOpen(texts)) return saved
            }
        }
        val png = phone.png(f, null, 1200)
        Log.say("  (saving got stuck at \"$step\": ${phone.savePicture(png, "save")})")
        report("saving got stuck at \"$step\". Read: ${texts.joinToString(", ") { it.text }.take(1200)}", png)
        return saved
    }

    // A message from the game about saving.
    private fun saveMessage(text: String): Boolean {
        val t = text.lowercase()
        return ("save" in t && ("successful" in t || "again" in t || "unable" in t)) ||
            SAVE_WAIT.containsMatchIn(t)
    }

    // Dismisses a save message or closes a game menu left open.
    private fun clearLeftovers(): Boolean {
        val texts = screenTexts(grab())
        texts.firstOrNull { saveMessage(it.text) }?.let { tap(it); return true }
        if (menuOpen(texts)) menuTab(texts)?.let { tap(it); return true }
        return false
    }

    // Holds an encounter for you: taps an idle spot every few seconds until you
    // touch the phone, the encounter ends, or the hunt is switched off; then
    // switches the hunt off.
    private fun keepAlive(lay: Layout) {
        val since = now()
        while (running) {
            tap(lay.pt(Ref.IDLE_SPOT))
            val until = now() + cfg.keepaliveSeconds; var back = false
            // Only a touch after keepAlive began counts as you being back.
            while (now() < until && running) { nap(0.1); if (phone.touchedAt() > since) { back = true; break } }
            if (back) { Log.print("  you're back: stopped tapping."); break }
            if (!running) break
            var gone = 0
            // Three misses in a row, 0.4 s apart, mean the encounter has ended.
            while (gone < 3 && Vision.findMute(grab(), lay.mute) == null) { gone++; nap(0.4) }
            if (gone >= 3) { Log.print("  the encounter ended."); break }
        }
        // The hunt is switched off whether you came back or the encounter ended, unless it was
        // already off.
        if (running) { running = false; phone.sound("paused"); Log.print("|| off. Tap ON to hunt again.") }
    }

    // Columns: species, level, shiny, tint, reskin, gradient, outcome.
    private fun logEncounter(enc: Enc, outcome: String) {
        phone.logEncounter(listOf(enc.species, enc.level, if (enc.shiny) "1" else "0",
            if (enc.tint) "1" else "0", enc.reskin, enc.gradient, outcome))
    }

    // The battle panel cropped out of the frame.
    private fun gameShot(f: Frame, lay: Layout): ByteArray = phone.png(f, lay.box(Ref.PANEL), 1200)

    private fun found(enc: Enc, f: Frame, lay: Layout) {
        val shot = gameShot(f, lay)
        phone.savePicture(shot, Rules.norm(enc.species))
        // Trimmed so an empty ping leaves no leading space.
        val text = (cfg.ping + " " + enc.title()).trim()
        post(text, shot)
        phone.sound("found")
    }

    // Don't tap anything: just wait for the encounter to leave.
    private fun waitGone(lay: Layout) {
        var gone: Double? = null
        while (true) {
            if (Vision.findMute(grab(), lay.mute) != null) gone = null
            else { gone = gone ?: now(); if (now() - gone!! > GONE_AFTER) return }
            nap(0.2)
        }
    }

    private fun hunt() {
        var hint: Box? = null; var seenSince: Double? = null; var count = 0
        var lastEnc = now(); var lastStatus = now(); var quietSaid = false
        var saveDue = false; var lastSave = 0.0; var lastCheck = 0.0
        var firstLook = true
        var lastSeen = now()                  // last look that found the button
        Log.print(if (!running) "torvofen off: tap ON to start." else "torvofen ${if (watch) "watching (no taps)." else "hunting."}")
        report(if (watch) "watching started" else "hunting started")
        if (running && !watch) phone.focusRoblox()
        cfg.targets.forEach { Log.print("  wanted: ${Rules.show(it)}") }
        notify.forEach { Log.print("  auto-catch: ${Rules.show(it)}") }
        if (debugMode) Log.print("  debug mode: catching every encounter, then saving; a screenshot every catch turn")
        cfg.post.forEach { Log.print("  post only: ${Rules.show(it)}") }
        while (true) {
            if (!running) {                          // switched off: stand by
                waitRunning()
                if (!watch) phone.focusRoblox()
                // The timers restart so time spent switched off doesn't count as quiet.
                seenSince = null; lastEnc = now(); lastStatus = now()
            }
            val (f, lay) = look(hint)
            if (firstLook) {
                firstLook = false
                Log.print("  sees a ${f.width}x${f.height} screen, ${Vision.brightness(f)}% bright: ${phone.savePicture(phone.png(f, null, 1200), "first-look")}")
            }
            if (lay != null) lastSeen = now()
            else if (now() - lastSeen > 30) {
                lastSeen = now()
                Log.print("  (${Log.clock()}: no Mute button in sight on the ${f.width}x${f.height} screen, ${Vision.brightness(f)}% bright)")
            }
            if (now() - lastStatus > cfg.statusEveryMinutes * 60.0)
                { post("torvofen: still hunting, $count encounters so far."); lastStatus = now() }
            if (lay == null)  {                    // no encounter on screen
                seenSince = null
                if (saveDue && !watch && now() - lastSave > SAVE_EVERY) {
                    // The wait is cleared so a figure from an earlier attempt isn't reused.
                    saveWait = 0
                    if (saveGame()) { Log.say("  (game saved)"); saveDue = false; lastSave = now() }
                    // Not saved: try again after the wait the game asked for,
                    // and at least 20 seconds later.
                    else {
                        if (saveWait > 0) Log.say("  (the game says wait $saveWait s to save)")
                        // The save check fires once now() - lastSave exceeds SAVE_EVERY, so this
                        // schedules the retry maxOf(20, saveWait + 5) seconds from now. A reported
                        // wait of 30 s gives a retry in 35 s; no reported wait gives 20 s.
                        lastSave = now() - SAVE_EVERY + maxOf(20, saveWait + 5)
                    }
                    continue
                }
                Log.say("waiting for an encounter...")
                if (!watch) keepRobloxInFront()
                // Tidy up a save message or menu left open, once encounters have
                // been quiet for a while.
                if (!watch && now() - lastEnc > 20 && now() - lastCheck > 20) {
                    lastCheck = now()
                    if (clearLeftovers()) Log.say("  (closed a save message / menu left open)")
                }
                // The anti-AFK spot needs a known Mute box. Any tap or swipe through tap() resets
                // lastClick.
                hint?.let { if (!watch && now() - lastClick > AFK_EVERY)
                    { tap(Layout(it, cal).pt(Ref.AFK_SPOT)); Log.say("  (anti-AFK tap)") } }
                val quiet = now() - lastEnc
                if (quiet > cfg.quietAlertMinutes * 60.0 && !quietSaid)
                    { trouble("no encounter for ${(quiet / 60).toInt()} min", f); quietSaid = true }
                nap(0.2); continue
            }
            hint = lay.mute
            // The first sighting stores now() in seenSince, so the difference starts at zero. The
            // Mute button has to stay in sight for SEEN_AFTER (0.4 s) before the encounter is
            // read.
            if ((now() - (seenSince ?: now().also { seenSince = it })) < SEEN_AFTER)
                { nap(0.1); continue }

            val r = readEncounter(lay.mute)
            seenSince = null
            if (r == null) continue
            val enc = r.enc
            count++; lastEnc = now(); quietSaid = false
            val m = Rules.wanted(enc, cfg.targets); Log.resetSay()
            val catchIt = Rules.wanted(enc, notify) != null
            // A wanted match comes first, then watch mode, then auto-catch, then running away.
            val action = when { m != null -> "WANTED!"; watch -> "-"; catchIt -> "catch"; else -> "run" }
            Log.print(String.format("%s  #%-4d %-55s %s", Log.clock(), count, enc.describe(), action))

            if (m != null) {
                logEncounter(enc, "found"); found(enc, r.f, r.lay)
                if (!watch) keepAlive(r.lay)         // hold it for you
                else waitGone(r.lay)                 // let it leave; never tap
                continue
            }
            if (watch) { logEncounter(enc, "seen"); waitGone(r.lay); continue }
            if (catchIt) {
                // Null means the hunt was paused mid-battle and the encounter is left to you.
                val res = acting { catch_(enc, r.f, r.lay) } ?: continue
                Log.print("  catch: ${res.first} (${res.second})")
                logEncounter(enc, res.first)
                if (res.first == "caught") {
                    saveDue = cfg.saveAfterCatch
                    post("Caught: ${enc.title()} (${res.second})", gameShot(r.f, r.lay)); continue
                }
                // No bag, or giving up with on_fail "hold": leave it for you.
                if (res.first == "no bag" || (res.first == "gave up" && cfg.str("on_fail") == "hold")) {
                    report("couldn't catch alone (${res.first}, ${res.second}): holding it for you")
                    found(enc, r.f, r.lay); keepAlive(r.lay); continue
                }
                post("Couldn't catch (${res.first}, ${res.second}), ran from: ${enc.title()}", gameShot(r.f, r.lay))
                // Run only if the encounter is still on screen.
                if (Vision.findMute(grab(), r.lay.mute) != null)
                    acting { runAway(r.lay) }
                continue
            }
            if (Rules.wanted(enc, cfg.post) != null) {
                Log.say("  (posted to Discord)")
                post("Seen: ${enc.title()} (ran)", gameShot(r.f, r.lay))
            }
            logEncounter(enc, "ran")
            acting { runAway(r.lay) }
        }
    }

    // Scrolls the bag's item list: first to the top, then a page at a time,
    // swiping between the tab column and the right panel.
    private inner class Scroll {
        var at = 0.0        // when the next page may be read
        private var atTop = false
        private var last: Set<String>? = null   // item rows of the previous page
        private var pages = 0

        /** Scroll on. Returns false when there is nothing new: the page didn't
         *  change, more than twelve pages were turned, or the tab column
         *  can't be placed. */
        fun next(tab: TextHit?, texts: List<TextHit>, split: Double,
                 names: Set<String>): Boolean {
            // Without a tab hit, the column can't be placed.
            tab ?: return false
            // The tab column's extent decides where to swipe.
            val column = texts.filter { t ->
                    (t.x - tab.x).absoluteValue < (split - tab.x) * 0.15 &&
                        Reader.TABS.any { Rules.norm(it) == Rules.norm(t.text) || Rules.sameWord(it, t.text) }
                }.map { it.y } + tab.y
            val top = column.min(); val bottom = column.max()
            // A tab column shorter than 50 px can't hold both swipe points apart, so scrolling is
            // refused.
            if (bottom - top < 50) return false
            val x = (tab.x + split) / 2
            // Swiping from the 30% point down to the 80% point drags the list down, towards its
            // top. The reverse swipe below turns to the next page.
            val up = top + (bottom - top) * 0.3
            val down = top + (bottom - top) * 0.8
            if (!atTop) {
                trace("bag: not in sight, scrolling to the top")
                // Three quick swipes in a row bring the list to its top before paging starts. This
                // happens only on the first call.
                repeat(3) { swipe(x, up, x, down, 0.25) }
                atTop = true
            } else {
                // Mostly the same rows again means the end of the list.
                val rows = texts.filter { it.x > tab.x + (split - tab.x) * 0.15 && it.x < split }
                    .map { Rules.norm(it.text) }.filter { it.length > 2 }.toSet()
                last?.let { prev ->
                    if (rows.isNotEmpty() && rows.count { it in prev } >= minOf(rows.size, prev.size) * 0.7)
                        return false
                }
                // The increment happens before the check, so the thirteenth page turn returns
                // false without swiping.
                if (++pages > 12) return false
                last = rows
                trace("bag: next page")
                swipe(x, down, x, up, 0.7)
            }
            // The bag loop won't read or scroll again until `at`, which gives the list 0.8 s to
            // settle after a swipe.
            at = now() + 0.8
            return true
        }
    }
}
