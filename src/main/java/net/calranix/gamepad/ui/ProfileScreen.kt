/*
 * Shows one centered notice that profiles are disabled, and takes no input, holds no state and
 * offers no actions.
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
fun ProfileScreen() {
    // Filling all offered space lets Center alignment place the text in the middle of the screen
    // area.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Profiles disabled during voice MVP", style = MaterialTheme.typography.bodyLarge)
    }
}
