package fr.welvanix.noxely.ui.radio

/**
 * Class for providing default content type
 *
 */
object WatchItemDefaultContentType : (Any?) -> Nothing? {
    /**
     * Creates default content type of watch item
     *
     * @param item Watch item
     * @return Default item content type: null
     */
    override fun invoke(item: Any?): Nothing? {
        // Null means every row shares one content type, so any row can be reused for any other.
        return null
    }
}
