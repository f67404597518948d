package fr.welvanix.noxely.ui.sources

/** Clé de l'élément à l'index donné. */
class CatalogItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws if the index is outside the list passed to the constructor.
        return key(items[index])
    }
}
