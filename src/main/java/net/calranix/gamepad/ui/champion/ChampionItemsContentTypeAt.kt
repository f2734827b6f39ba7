/*
 * Turns a content-type function for one entry into a function of a list index by reading
 * items[index].
 */
package net.calranix.gamepad.ui.champion

import net.calranix.gamepad.data.BeatHistoryEntry

internal class ChampionItemsContentTypeAt(
    private val contentType: (BeatHistoryEntry) -> Any?,
    private val items: List<BeatHistoryEntry>,
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
