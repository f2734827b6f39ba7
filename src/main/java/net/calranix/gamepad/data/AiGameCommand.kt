package net.calranix.gamepad.data

/** Structured AI output for game beats. */
data class AiGameCommand(
    val emotion: String = "idle",
    val intensity: Float = 0.5f,
    val speech: String = "",
    val action: String = "",
)
