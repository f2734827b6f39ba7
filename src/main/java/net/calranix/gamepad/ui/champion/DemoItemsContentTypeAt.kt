/*
 * Content type by index for a list of strings, which calls contentType on items[index].
 */
package net.calranix.gamepad.ui.champion

internal class DemoItemsContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
