/*
 * Maps a spoken phrase to a GameCommand by scanning a fixed vocabulary in list order and returning
 * the first entry with a matching pattern, or null when nothing matches. Because multi-character
 * patterns match anywhere as substrings, list order decides which entry wins.
 */
package net.calranix.gamepad.data

object IntentParser {
    // Vocabulary: each entry has patterns (words/phrases) and maps to intent/key
    private val VOCAB = listOf(
        VocabEntry(listOf("switch 1", "swap to 1", "character 1"), "switch", "1"),
        VocabEntry(listOf("switch 2", "swap to 2", "character 2"), "switch", "2"),
        VocabEntry(listOf("switch 3", "swap to 3", "character 3"), "switch", "3"),
        VocabEntry(listOf("switch 4", "swap to 4", "character 4"), "switch", "4"),
        VocabEntry(listOf("burst", "ult", "ultimate"), "burst", "Q"),
        VocabEntry(listOf("skill", "use skill"), "skill", "E"),
        VocabEntry(listOf("q"), "burst", "Q"),
        VocabEntry(listOf("e"), "skill", "E"),
        VocabEntry(listOf("f"), "interact", "F"),
        VocabEntry(listOf("attack", "normal attack", "hit"), "attack", "LMB"),
        VocabEntry(listOf("dodge", "dash"), "dodge", "Space"),
        VocabEntry(listOf("interact", "pick up"), "interact", "F"),
        VocabEntry(listOf("sprint"), "sprint", "LShift", 0),
        VocabEntry(listOf("map"), "map", "M"),
        VocabEntry(listOf("inventory", "bag"), "inventory", "B"),
        VocabEntry(listOf("menu", "pause"), "pause", "Esc"),
    )

    /**
     * holdMs defaults to 0, meaning a tap, and sprint passes 0 explicitly, so every entry is a
     * tap.
     */
    private data class VocabEntry(val patterns: List<String>, val intent: String, val key: String, val holdMs: Int = 0)

    fun parse(raw: String): GameCommand? {
        // Lowercasing lets "Burst" match the lowercase patterns, and trimming turns
        // whitespace-only input into the empty case.
        val text = raw.lowercase().trim()
        if (text.isEmpty()) return null
        for (entry in VOCAB) {
            for (pattern in entry.patterns) {
                if (pattern.length == 1) {
                    // Single-char patterns match only the whole text or its first word
                    if (text == pattern || text.startsWith("$pattern ")) {
                        return GameCommand(entry.intent, entry.key, entry.holdMs)
                    }
                } else {
                    // Substring matching means "hit" also fires inside "white", mapping it to
                    // attack.
                    if (text.contains(pattern)) {
                        return GameCommand(entry.intent, entry.key, entry.holdMs)
                    }
                }
            }
        }
        return null
    }
}
