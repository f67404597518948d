package fr.welvanix.noxely.playback

/** What the bottom bar and the now-playing sheet show of the player. */
data class PlayerUiState(
    val mediaId: String? = null,
    val isPlaying: Boolean = false,
    val isIdle: Boolean = true,
    val durationMs: Long = 0L,
    val queueTitle: String? = null,
    val hasNext: Boolean = false,
    val hasPrevious: Boolean = false,
)
