package net.calranix.gamepad.data

import androidx.compose.ui.graphics.Color

/** Per-emotion state configuration. */
val EMOTION_STATES = mapOf(
    "idle" to EmotionState("Idle", Color(0xFF4A9EFF), "breathe", "normal", 0.3f, 2),
    "listening" to EmotionState("Listening", Color(0xFFA78BFA), "lean-in", "wide", 0.5f, 3),
    "moving" to EmotionState("Moving", Color(0xFF34D399), "stride", "focused", 0.4f, 4),
    "combat" to EmotionState("Combat", Color(0xFFF97316), "stance", "narrow", 0.7f, 6),
    "victory" to EmotionState("Victory", Color(0xFFFBBF24), "celebrate", "joy", 0.8f, 8),
    "danger" to EmotionState("Danger", Color(0xFFEF4444), "hunched", "worried", 0.6f, 5),
    "focused" to EmotionState("Focused", Color(0xFF06B6D4), "still", "locked", 0.5f, 3),
    "music" to EmotionState("Music", Color(0xFFEC4899), "groove", "closed", 0.6f, 5),
    "afk" to EmotionState("AFK", Color(0xFF6B7280), "rest", "sleepy", 0.2f, 1),
)

/** The six champions. */
val CHAMPIONS = listOf(
    Champion("molt", "Molt", "Your sarcastic co-pilot. She'll roast you but she'll never let you die.", Color(0xFF9C27B0)),
    Champion("yoon", "Yoon", "Pure chaos energy. Every fight is a party and she's the DJ.", Color(0xFFE91E63)),
    Champion("axiom", "Axiom", "Cold. Precise. Maximum signal, zero noise.", Color(0xFF2196F3)),
    Champion("sora", "Sora", "Calm wisdom. She sees three moves ahead and whispers the path.", Color(0xFFECEFF1)),
    Champion("kai", "Kai", "All gas, no brakes. If it moves, fight it. If it doesn't, fight it harder.", Color(0xFFF44336)),
    Champion("vela", "Vela", "Speaks in riddles. Knows things she shouldn't. Trust her anyway.", Color(0xFF009688)),
)

/** Demo beat sequence. */
val DEMO_SEQUENCE = listOf(
    Beat(emotion = "idle", intensity = 0.3f, speech = "Hmm, waar zijn we..."),
    Beat(emotion = "listening", intensity = 0.6f, speech = "Ik hoor iets!"),
    Beat(emotion = "moving", intensity = 0.7f, speech = "Laten we gaan!"),
    Beat(emotion = "focused", intensity = 0.8f, speech = "Daar, een puzzel..."),
    Beat(emotion = "combat", intensity = 0.9f, speech = "Pas op! Vijanden!"),
    Beat(emotion = "danger", intensity = 1.0f, speech = "Dit is gevaarlijk!"),
    Beat(emotion = "victory", intensity = 0.8f, speech = "Yes! Gewonnen!"),
    Beat(emotion = "music", intensity = 0.5f, speech = "♪ Wat een melodie ♪"),
    Beat(emotion = "idle", intensity = 0.4f, speech = "Even rusten..."),
    Beat(emotion = "afk", intensity = 0.1f, speech = "zzz..."),
)
