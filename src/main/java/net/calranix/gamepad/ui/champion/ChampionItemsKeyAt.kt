/*
 * Maps an index to key(items[index]). The key must not be null, and the index must be in range.
 */
package net.calranix.gamepad.ui.champion

import net.calranix.gamepad.data.BeatHistoryEntry

private class ChampionItemsKeyAt(
    private val key: (BeatHistoryEntry) -> Any,
    private val items: List<BeatHistoryEntry>,
) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
