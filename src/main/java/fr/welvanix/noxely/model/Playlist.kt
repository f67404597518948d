package fr.welvanix.noxely.model

import kotlinx.serialization.Serializable

/** A named, ordered list of entry ids. */
@Serializable
data class Playlist(
    val id: String,
    val name: String,
    val createdAt: Long,
    val entryIds: List<String> = emptyList(),
)
