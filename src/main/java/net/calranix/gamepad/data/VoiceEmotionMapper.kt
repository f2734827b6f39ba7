/*
 * Turns a line of recognized speech into an emotion label with an intensity. mapVoiceToEmotion
 * lowercases the text and scans KEYWORD_MAP group by group, in list order. It returns on the first
 * keyword found. The wasMatched flag raises the intensity, and text with no keyword gets a fixed
 * fallback label. No state is kept between calls.
 */
package net.calranix.gamepad.data

object VoiceEmotionMapper {

    // Map COMMON KEYWORDS in speech to emotions
    private val KEYWORD_MAP = listOf(
        // Combat
        listOf("attack", "fight", "hit", "strike", "kill", "slash", "shoot") to "combat",
        // Movement
        listOf("go", "move", "run", "walk", "forward", "back", "left", "right", "dodge", "roll", "jump") to "moving",
        // Positive
        listOf("yes", "win", "victory", "nice", "great", "awesome", "perfect", "amazing") to "victory",
        // Danger
        listOf("help", "danger", "careful", "watch out", "heal", "health", "potion", "die", "dying") to "danger",
        // Focus
        listOf("look", "focus", "aim", "target", "scan", "search", "find", "check") to "focused",
        // Listening / calm
        listOf("listen", "hear", "what", "wait", "stop", "hold", "pause", "quiet") to "listening",
        // Fun
        listOf("music", "play", "song", "sing", "dance", "melody", "tune") to "music",
        // Sleep
        listOf("rest", "sleep", "afk", "break", "idle", "chill", "relax") to "afk"
    )

    /**
     * speech holds the caller's original text, not the lowercased copy.
     */
    data class EmotionTrigger(
        val emotion: String,
        val intensity: Float,
        val speech: String
    )

    fun mapVoiceToEmotion(voiceText: String, wasMatched: Boolean): EmotionTrigger {
        val lower = voiceText.lowercase()

        // Check keywords
        for ((keywords, emotion) in KEYWORD_MAP) {
            for (kw in keywords) {
                // This is a substring test, so "go" also fires inside "good". Earlier groups win:
                // "stop hitting" gives combat rather than listening.
                if (lower.contains(kw)) {
                    // A keyword hit always scores above either fallback (0.5 or 0.4).
                    val intensity = if (wasMatched) 0.8f else 0.6f
                    return EmotionTrigger(emotion, intensity, voiceText)
                }
            }
        }

        // Fallback when no keyword is found: focused if matched, otherwise listening
        return if (wasMatched) {
            // Empty or keywordless text lands here or below, since no keyword is empty.
            EmotionTrigger("focused", 0.5f, voiceText)
        } else {
            EmotionTrigger("listening", 0.4f, voiceText)
        }
    }
}
