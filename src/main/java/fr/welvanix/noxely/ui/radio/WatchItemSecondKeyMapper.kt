package fr.welvanix.noxely.ui.radio

import fr.welvanix.noxely.radio.Watch

/**
 * Class for providing watch item key mapping
 *
 * @property key Watch item key mapping
 * @property items List of received watches
 */
class WatchItemSecondKeyMapper(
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
        // The index must be within items; each watch must map to a distinct key, since duplicate
        // lazy list keys throw.
        return key(items[index])
    }
}
