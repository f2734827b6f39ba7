/*
 * The optional action a Beat can carry; by default a "key" action with zero duration.
 */
package net.calranix.gamepad.data

data class BeatAction(
    val type: String = "key",
    val value: String = "",
    val durationMs: Int = 0,
)
