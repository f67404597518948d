package fr.welvanix.noxely.ui.browse

/** Type de contenu de la ligne à un index, calculé à partir de son élément. */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Same index rule as the key lookup: items must stay aligned with the lazy list indices.
        return contentType(items[index])
    }
}
