package fr.welvanix.noxely.ui.library

/**
 * Resolves the key of the item at the given index in [items].
 */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws if the index is outside the bounds of items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
