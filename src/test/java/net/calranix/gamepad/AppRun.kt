/*
 * Launches MainActivity under a Compose rule and lets the main looper run three seconds of posted
 * and delayed startup work. It then prints the whole semantics tree. The qualifiers fix a
 * phone-sized screen, so the printed layout is the same on every run.
 */
package net.calranix.gamepad

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Opens the app as a person does, in its host here (Robolectric), and prints what the screen shows.
 * Started by run-app.sh, which points API_URL, TTS_URL and CHAT_URL at the stubs; not part of the test run.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppRun {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        compose.waitForIdle()
        // A maximum depth of Int.MAX_VALUE prints every nested node instead of a cut-off tree.
        println(compose.onRoot().printToString(Int.MAX_VALUE))
    }
}
