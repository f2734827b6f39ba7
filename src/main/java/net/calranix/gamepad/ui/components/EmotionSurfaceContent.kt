/*
 * Draws one emotion state as padded text in its aura colour with the theme's label style. Only the
 * state's label and colour are read; any surface or click handling around it is left to the
 * caller.
 */
package net.calranix.gamepad.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.calranix.gamepad.data.EmotionState

/**
 * The content of an emotion chip: the state's label in its aura colour.
 */
@Composable
fun EmotionSurfaceContent(state: EmotionState) {
    Text(
        text = state.label,
        color = state.auraColor,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
    )
}
