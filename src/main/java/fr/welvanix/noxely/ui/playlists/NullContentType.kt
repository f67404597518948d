package fr.welvanix.noxely.ui.playlists

/**
 * Content type function that returns null for every item it is given, so all items share one type.
 */
internal val NullContentType: (Any?) -> Any? = { null }
