package net.calranix.gamepad.data

import java.time.Instant
import java.util.UUID

/**
 * A gaming beat: one event of a gaming session, with the emotion, speech
 * and optional action that go with it.
 */
data class Beat(
    val beatId: String = UUID.randomUUID().toString(),
    val sessionId: String = "",
    val timestamp: String = Instant.now().toString(),
    val game: String = "genshin",
    val emotion: String = "idle",
    val intensity: Float = 0.5f,
    val speech: String = "",
    val action: BeatAction? = null,
    val confidence: Float = 0.5f,
    val costUsd: Float = 0.000192f,
)
