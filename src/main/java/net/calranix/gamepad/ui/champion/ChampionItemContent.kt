/*
 * Draws one entry of a beat history list for a lazy list. The class holds the list, and the item
 * function finds the entry by index. The emotion name is looked up in EMOTION_STATES to get its
 * label and aura color. If no state matches, the row uses gray and the raw emotion string instead.
 */
package net.calranix.gamepad.ui.champion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.calranix.gamepad.data.BeatHistoryEntry
import net.calranix.gamepad.data.EMOTION_STATES

internal class ChampionItemContent(private val items: List<BeatHistoryEntry>) {
    @Composable
    fun LazyItemScope.ItemContent(index: Int) {
        // items[index] throws for an index outside the list, so the lazy list's item count must be
        // items.size.
        val entry = items[index]
        val state = EMOTION_STATES[entry.emotion]
        // Gray is the fallback when the emotion has no state, and the background is this color at
        // 10% alpha.
        val color = state?.auraColor ?: Color.Gray
        // One history row: emotion label with intensity on the left, optional speech on the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color.copy(alpha = 0.1f),
                    RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            val label = state?.label ?: entry.emotion
            // Intensity is scaled and then truncated, so 0.756 shows as 75%, not 76%.
            val pct = (entry.intensity * 100).toInt()
            Text(
                text = "$label $pct%",
                color = color,
                style = MaterialTheme.typography.bodySmall
            )
            // With weight(1f), the speech takes the width left after the label and is cut to one
            // line with an ellipsis.
            if (entry.speech.isNotEmpty()) {
                Text(
                    text = entry.speech,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp)
                )
            }
        }
    }
}
