/*
 * Turns an item-based key function into an index-based one through items[index].
 */
package fr.welvanix.noxely.ui.offline

import fr.welvanix.noxely.model.MediaEntry

class IndexedItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<MediaEntry>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
