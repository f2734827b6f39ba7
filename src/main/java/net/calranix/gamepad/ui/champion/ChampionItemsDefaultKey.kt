/*
 * A key function that returns null for every entry, so the lazy list keeps items by position.
 */
package net.calranix.gamepad.ui.champion

import net.calranix.gamepad.data.BeatHistoryEntry

internal val ChampionItemsDefaultKey = { _: BeatHistoryEntry -> null }
