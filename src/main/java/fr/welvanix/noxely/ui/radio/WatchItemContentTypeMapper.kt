package fr.welvanix.noxely.ui.radio

import fr.welvanix.noxely.radio.Watch

/**
 * Class for providing watch item content type mapping
 *
 * @property contentType Watch item content type mapping
 * @property items List of received watches
 */
class WatchItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Watch>,
) : (Int) -> Any? {
    /**
     * Maps index to content type. 1:1
     *
     * @param index Index to map
     * @return Content type of the index
     */
    override fun invoke(index: Int): Any? {
        // The index must be valid for items; equal content types let the lazy list reuse
        // compositions between rows of the same type.
        return contentType(items[index])
    }
}
