/*
 * Turns a per-item content-type function into an index-based one by looking up the item in items;
 * an index outside items throws.
 */
package fr.welvanix.noxely.ui.library

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
