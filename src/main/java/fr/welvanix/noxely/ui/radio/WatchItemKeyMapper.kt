package fr.welvanix.noxely.ui.radio

import fr.welvanix.noxely.radio.Watch

/**
 * Class for providing watch item key mapping
 *
 * @property key Watch item key mapping
 * @property items List of received watches
 */
class WatchItemKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<Watch>,
) : (Int) -> Any {
    /**
     * Maps index to a key. 1:1
     *
     * @param index Index to maps
     * @return Key under index
     */
    override fun invoke(index: Int): Any {
        // The index must lie within items, otherwise List throws IndexOutOfBoundsException; keys
        // must be unique across the list.
        return key(items[index])
    }
}
