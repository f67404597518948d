/*
 * Turns a per-item key function into an index-based one by applying it to the station at that
 * index.
 */
package fr.welvanix.noxely.ui.radio

import fr.welvanix.noxely.radio.RadioStation

/**
 * Lambda compilé (`StationItemsKey`) pour [RadioScreen].
 */
internal class StationItemsKey(
    private val key: (Any) -> Any,
    private val items: List<RadioStation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
