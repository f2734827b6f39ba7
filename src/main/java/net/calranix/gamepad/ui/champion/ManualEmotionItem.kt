/*
 * Builds a lazy-list item renderer that draws the entry at a given index as a rounded, clickable
 * surface, tinted more strongly and outlined in its aura colour when its key equals
 * selectedEmotion; tapping passes that key to onEmotionChange.
 */
package net.calranix.gamepad.ui.champion

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.calranix.gamepad.data.EmotionState

fun ManualEmotionItem(
    items: List<Map.Entry<String, EmotionState>>,
    selectedEmotion: String,
    onEmotionChange: (String) -> Unit
): @Composable LazyItemScope.(Int) -> Unit {
    // Indexes items directly, so callers must supply only indices in 0 until items.size.
    return { index ->
        val entry = items[index]
        val key = entry.key
        val state = entry.value
        val isSelected = key == selectedEmotion
        
        // The remember call, keyed on the callback and key, keeps one click lambda across
        // recompositions until either changes.
        Surface(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = remember(onEmotionChange, key) {
                    { onEmotionChange(key) }
                }),
            shape = RoundedCornerShape(8.dp),
            color = if (isSelected) state.auraColor.copy(alpha = 0.3f) else state.auraColor.copy(alpha = 0.1f),
            border = if (isSelected) BorderStroke(1.dp, state.auraColor) else null
        ) {
            net.calranix.gamepad.ui.components.EmotionSurfaceContent(state)
        }
    }
}
