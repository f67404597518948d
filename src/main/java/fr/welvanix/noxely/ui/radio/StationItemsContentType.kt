/*
 * Adapts a per-item content-type function to the index-based form by applying it to the station at
 * that index.
 */
package fr.welvanix.noxely.ui.radio

import fr.welvanix.noxely.radio.RadioStation

/**
 * Lambda compilé (`StationItemsContentType`) pour [RadioScreen].
 */
internal class StationItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<RadioStation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
