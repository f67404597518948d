package fr.welvanix.noxely.ui.radio

/**
 * Lambda compilé (`StationItemsNullKey`) pour [RadioScreen].
 */
internal object StationItemsNullKey : (Any) -> Nothing? {
    /**
     * Ignores its argument and always yields null, so every item gets a null value.
     */
    override fun invoke(item: Any): Nothing? = null
}
