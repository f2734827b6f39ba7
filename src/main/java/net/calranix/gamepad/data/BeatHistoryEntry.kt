/*
 * A past beat's emotion, intensity and speech, stamped in epoch milliseconds when created.
 */
package net.calranix.gamepad.data

data class BeatHistoryEntry(
    val emotion: String,
    val intensity: Float,
    val speech: String,
    val timestamp: Long = System.currentTimeMillis(),
)
