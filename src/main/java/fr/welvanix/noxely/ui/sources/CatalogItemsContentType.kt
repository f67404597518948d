package fr.welvanix.noxely.ui.sources

/** Type de contenu de l'élément à l'index donné. */
class CatalogItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Looks up the item at the index and passes it to the mapping function. An index outside
        // the list throws.
        return contentType(items[index])
    }
}
