/*
 * Describes one radio station and builds its display subtitle from only the non-blank parts.
 */
package fr.welvanix.noxely.radio

/**
 * For example, country France, tags "jazz, soul" and bitrate 128 give "France · Jazz · 128 kbps";
 * a zero bitrate or blank tags leave that part out.
 */
data class RadioStation(
    val id: String,
    val name: String,
    val streamUrl: String,
    val codec: String,
    val bitrate: Int,
    val country: String,
    val tags: String,
    val faviconUrl: String?,
) {
    /** Ligne secondaire : pays, premier tag et débit. */
    val subtitle: String get() = listOfNotNull(
        country.takeIf { it.isNotBlank() },
        tags.split(',').firstOrNull()?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.replaceFirstChar { it.uppercase() },
        bitrate.takeIf { it > 0 }?.let { "$it kbps" },
    ).joinToString(" · ")
}
