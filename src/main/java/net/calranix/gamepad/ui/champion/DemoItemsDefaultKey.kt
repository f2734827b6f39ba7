package net.calranix.gamepad.ui.champion

/**
 * Returns null for every voice string, so no voice supplies its own key.
 */
private val DemoItemsDefaultKey = { _: String -> null }
