/*
 * A click callback that calls the view model's speakTest with the voice it was built with.
 */
package net.calranix.gamepad.ui.champion

import net.calranix.gamepad.data.ChampionViewModel

internal class SpeakTestAction(
    private val viewModel: ChampionViewModel,
    private val voice: String
) : () -> Unit {
    override fun invoke() {
        viewModel.speakTest(voice)
    }
}
