/*
 * Adapts an item-based content-type function to list indices by looking up items[index] and
 * delegating.
 */
package fr.welvanix.noxely.ui.offline

import fr.welvanix.noxely.model.MediaEntry

class IndexedContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<MediaEntry>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
