package net.calranix.gamepad.data

/**
 * A game input command: intent, key to press, hold duration and target game.
 */
data class GameCommand(
    val intent: String,       // switch, burst, skill, attack, dodge, interact, sprint, pause, map, inventory
    val key: String,          // Q, E, LMB, Space, F, 1-4, LShift, M, B, Esc
    val holdMs: Int = 0,      // 0 = tap, >0 = hold duration
    val game: String = "genshin",
)
