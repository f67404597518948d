package fr.welvanix.noxely.ui.browse

/** Type de contenu par défaut d'une ligne : aucun. */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null for every item gives all rows the same content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
