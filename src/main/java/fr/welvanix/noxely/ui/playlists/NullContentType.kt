package fr.welvanix.noxely.ui.playlists

/**
 * Key function that returns null for every item it is given.
 */
internal val NullItemKey: (Any?) -> Any? = { null }
