/*
 * Fills its space with a single centered line of text saying the scanner is disabled; nothing here
 * reads state or responds to input.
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
fun ScannerScreen() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The bodyLarge style comes from the enclosing MaterialTheme, so the text follows whatever
        // theme wraps this screen.
        Text("Scanner disabled during voice MVP", style = MaterialTheme.typography.bodyLarge)
    }
}
