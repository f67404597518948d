package fr.welvanix.noxely.ui.radio

/**
 * Class for providing default key
 *
 */
object WatchItemDefaultKey : (Any?) -> Nothing? {
    /**
     * Creates default key for watch item
     *
     * @param item Watch item
     * @return Default item key: null
     */
    override fun invoke(item: Any?): Nothing? {
        // Returning null is the value Compose treats as "no explicit key", so items fall back to
        // their position.
        return null
    }
}
