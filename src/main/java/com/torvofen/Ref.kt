package com.torvofen

/** The battle screen's layout on the reference screen (1600 x 720), in its pixels. [Layout] places
 *  it on this screen. */
object Ref {
    val MUTE = Box(1180, 20, 1260, 44)
    /** The enemy's box: name and level, the HP bar at y 435, the reskin line, from y 487 the
     *  gradient line. */
    val BOX = Box(480, 395, 882, 530)
    val BOX_GRAY = intArrayOf(205, 205, 205)
    val ICONS = Box(800, 400, 876, 432)              // shiny and tint icons, inside the box
    val PLAYER_BOX = Box(60, 395, 440, 500)          // our Pokemon's name and HP
    val MSG = Box(60, 560, 1000, 640)                // the battle's messages
    val BUTTONS = mapOf(
        "fight" to (Box(1040, 420, 1240, 490) to intArrayOf(210, 80, 70)),
        "bag" to (Box(1280, 420, 1480, 490) to intArrayOf(235, 175, 40)),
        "pokemon" to (Box(1040, 520, 1240, 590) to intArrayOf(70, 160, 90)),
        "run" to (Box(1280, 520, 1480, 590) to intArrayOf(50, 110, 220)),
    )
    val FIGHT = BUTTONS.getValue("fight").first
    val BAG = BUTTONS.getValue("bag").first
    val RUN = BUTTONS.getValue("run").first
    /** Blocks that calibration looks for: the enemy's box and the buttons. */
    val ANCHORS = mapOf("box" to BOX) + BUTTONS.mapValues { it.value.first }
    val CHAT_MARGIN = Box(20, 60, 460, 330)          // where Roblox's chat window opens
    val PANEL = Box(40, 60, 1500, 650)               // the battle, for pictures
    val IDLE_SPOT = Box(760, 180, 800, 220)          // taps here do nothing in the game
    val AFK_SPOT = Box(820, 180, 860, 220)
}
