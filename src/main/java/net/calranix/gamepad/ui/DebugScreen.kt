/*
 * Shows a full-screen placeholder message where the debug tools would be; it takes no parameters
 * and keeps no state.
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
fun DebugScreen() {
    // The Box fills the screen and centres its single Text both ways.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text("Debug screen disabled during voice MVP", style = MaterialTheme.typography.bodyLarge)
    }
}
