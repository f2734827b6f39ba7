package net.calranix.gamepad.data

import androidx.compose.ui.graphics.Color

/** Emotion display state */
data class EmotionState(
    val label: String,
    val auraColor: Color,
    val bodyAnim: String,
    val eyeShape: String,
    val auraOpacity: Float,
    val particleCount: Int
)
