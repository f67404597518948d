package fr.welvanix.noxely.ui.browse

/** Clé de la ligne à un index, calculée à partir de son élément. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws if index is outside items; the caller must pass a list matching the row count.
        return key(items[index])
    }
}
