/*
 * A click callback that writes 2 into the shared selected-tab state, so composables that read it
 * recompose.
 */
package net.calranix.gamepad.ui.champion

import androidx.compose.runtime.MutableIntState

internal class SelectTab2Action(private val selectedTab: MutableIntState) : () -> Unit {
    override fun invoke() {
        selectedTab.intValue = 2
    }
}
