/*
 * The cleanup for a DisposableEffect: when the effect is disposed, it destroys the recognizer, and
 * it does nothing if the recognizer is null.
 */
package net.calranix.gamepad.ui.champion

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult

internal class SpeechRecognizerDisposable(private val speechRecognizer: SpeechRecognizer?) :
    DisposableEffectResult {
    override fun dispose() {
        speechRecognizer?.destroy()
    }
}
