/*
 * Pins VoiceEmotionMapper.mapVoiceToEmotion. Keyword groups, scanned in a fixed order, give an
 * emotion with an intensity and echo the text back. Text with no keyword falls back to focused at
 * 0.5 or listening at 0.4, as the two fallback cases show.
 */
package net.calranix.gamepad.data

import net.calranix.gamepad.data.VoiceEmotionMapper.EmotionTrigger
import org.junit.Assert.assertEquals
import org.junit.Test

class VoiceEmotionMapperTest {
    @Test
    fun keywordsGiveTheirEmotion() {
        assertEquals(EmotionTrigger("danger", 0.8f, "Watch out!"), VoiceEmotionMapper.mapVoiceToEmotion("Watch out!", true))
        assertEquals(EmotionTrigger("music", 0.6f, "sing a song"), VoiceEmotionMapper.mapVoiceToEmotion("sing a song", false))
    }

    @Test
    fun groupsAreScannedInOrder() {
        // combat comes before moving.
        assertEquals("combat", VoiceEmotionMapper.mapVoiceToEmotion("attack and run", false).emotion)
    }

    @Test
    fun fallbacksWithoutKeyword() {
        assertEquals(EmotionTrigger("focused", 0.5f, "hmm"), VoiceEmotionMapper.mapVoiceToEmotion("hmm", true))
        assertEquals(EmotionTrigger("listening", 0.4f, ""), VoiceEmotionMapper.mapVoiceToEmotion("", false))
    }
}
