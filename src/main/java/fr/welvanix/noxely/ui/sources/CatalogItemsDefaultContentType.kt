package fr.welvanix.noxely.ui.sources

/** Type de contenu par défaut des éléments du catalogue : aucun. */
object CatalogItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null for every item gives all items the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
