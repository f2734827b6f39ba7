/*
 * Maps an index to the key function's result for items[index].
 */
package net.calranix.gamepad.ui.champion

internal class DemoItemsKeyAt(private val key: (String) -> Any, private val items: List<String>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
