/*
 * Drives the bottom bar from the Champion screen through every other screen and back. The Voice
 * tab label marks Champion: it exists only while Champion is composed, so its absence after each
 * tap shows the old screen was replaced rather than covered. Debug is the one screen whose
 * placeholder text differs from its bar label.
 */
package net.calranix.gamepad

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnChampionAndTheBarReachesEachScreen() {
        compose.onNodeWithText("Voice").assertExists()
        for ((item, text) in listOf("Profiles" to "Profiles", "Scanner" to "Scanner", "Store" to "Store",
                "Editor" to "Editor", "Debug" to "Debug screen")) {
            compose.onNodeWithText(item).performClick()
            compose.onNodeWithText("$text disabled during voice MVP").assertExists()
            compose.onNodeWithText("Voice").assertDoesNotExist()
        }
        compose.onNodeWithText("Champion").performClick()
        compose.onNodeWithText("Voice").assertExists()
    }
}
