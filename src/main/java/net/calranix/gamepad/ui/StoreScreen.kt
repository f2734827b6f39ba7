/*
 * Renders only a centered message that the store is disabled, with no parameters, state or
 * interaction.
 */
package net.calranix.gamepad.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun StoreScreen() {
    // Because the box takes all available space, Center alignment positions the message at the
    // middle both horizontally and vertically.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Store disabled during voice MVP", style = MaterialTheme.typography.bodyLarge)
    }
}
