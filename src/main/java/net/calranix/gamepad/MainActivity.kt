/*
 * Hosts the app's whole UI in one Compose tree: a dark Material theme and a scaffold whose bottom
 * bar lists six screen names. The body composes only the screen whose index is selected. That
 * index is the single piece of state: bar items write it and the when-branch reads it, so the list
 * order and the branch numbers must stay in step.
 */
package net.calranix.gamepad

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import net.calranix.gamepad.ui.DebugScreen
import net.calranix.gamepad.ui.EditorScreen
import net.calranix.gamepad.ui.ProfileScreen
import net.calranix.gamepad.ui.ScannerScreen
import net.calranix.gamepad.ui.StoreScreen
import net.calranix.gamepad.ui.champion.ChampionScreen

/** Opens on the Champion screen; a bottom bar moves between the screens. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order is the contract with the when below: position 0 is Champion and 5 is Debug, so
        // inserting a name shifts every later screen.
        val screens = listOf("Champion", "Profiles", "Scanner", "Store", "Editor", "Debug")
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // rememberSaveable keeps the index through recreation such as rotation, so the
                // user stays on the same screen; starting at 0 opens on Champion.
                var screen by rememberSaveable { mutableIntStateOf(0) }
                Scaffold(bottomBar = {
                    NavigationBar {
                        screens.forEachIndexed { index, name ->
                            NavigationBarItem(selected = screen == index, onClick = { screen = index },
                                icon = {}, label = { Text(name) })
                        }
                    }
                }) { padding ->
                    Box(modifier = Modifier.padding(padding)) {
                        // Only the chosen screen is in composition, so leaving Champion disposes
                        // it; any index past 4 falls to Debug.
                        when (screen) {
                            0 -> ChampionScreen()
                            1 -> ProfileScreen()
                            2 -> ScannerScreen()
                            3 -> StoreScreen()
                            4 -> EditorScreen()
                            else -> DebugScreen()
                        }
                    }
                }
            }
        }
    }
}
