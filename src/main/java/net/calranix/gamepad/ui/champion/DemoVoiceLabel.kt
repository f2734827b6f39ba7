/*
 * Draws the text for one voice option, with the name coming from TtsPlayer.displayName. The text
 * takes the current emotion's aura color only while selected, and the theme's onSurfaceVariant
 * otherwise. It holds no state, so the caller changes the color by passing a new isSelected or
 * currentState.
 */
package net.calranix.gamepad.ui.champion

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.calranix.gamepad.data.EmotionState
import net.calranix.gamepad.data.TtsPlayer

internal class DemoVoiceLabel(
    private val voice: String,
    private val isSelected: Boolean,
    private val currentState: EmotionState
) {
    @Composable
    fun Content() {
        Text(
            text = TtsPlayer.displayName(voice),
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = if (isSelected) currentState.auraColor else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
