/*
 * A parsed podcast feed: its title, optional artwork and episodes.
 */
package fr.welvanix.noxely.sources

import fr.welvanix.noxely.model.MediaEntry

data class PodcastFeed(
    val title: String,
    val artworkUri: String?,
    val episodes: List<MediaEntry>
)
