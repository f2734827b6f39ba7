/*
 * Pins IntentParser.parse. Free text is matched case-insensitively against a phrase vocabulary,
 * and each hit gives an intent and the key to press. Single-letter keys count only as the whole
 * trimmed text or its first word. The earliest vocabulary entry wins when several match, and blank
 * or unmatched text gives null.
 */
package net.calranix.gamepad.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IntentParserTest {
    @Test
    fun phrasesMapToIntentAndKey() {
        assertEquals(GameCommand("burst", "Q"), IntentParser.parse("Use your ULTIMATE now"))
        assertEquals(GameCommand("switch", "3"), IntentParser.parse("swap to 3"))
        assertEquals(GameCommand("inventory", "B"), IntentParser.parse("open the bag"))
    }

    @Test
    fun singleLettersOnlyAsWholeTextOrFirstWord() {
        assertEquals(GameCommand("skill", "E"), IntentParser.parse("  E  "))
        assertEquals(GameCommand("interact", "F"), IntentParser.parse("f please"))
        // "q" inside another word is no burst.
        assertNull(IntentParser.parse("quiet"))
    }

    @Test
    fun firstHitInVocabularyOrderWins() {
        // "attack" comes before "dodge" in the vocabulary.
        assertEquals(GameCommand("attack", "LMB"), IntentParser.parse("dodge then attack"))
    }

    @Test
    fun emptyOrUnknownTextGivesNull() {
        assertNull(IntentParser.parse("   "))
        assertNull(IntentParser.parse("hello there"))
    }
}
