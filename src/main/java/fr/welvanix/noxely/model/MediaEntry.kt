/*
 * Describes one serializable media item, with zero or null defaults for its optional details.
 */
package fr.welvanix.noxely.model

import kotlinx.serialization.Serializable

/**
 * A single, source-agnostic media item.
 */
@Serializable
data class MediaEntry(
    val id: String,
    val source: SourceKind,
    val kind: MediaKind,
    val title: String,
    val subtitle: String,
    val uri: String,
    val artworkUri: String? = null,
    val durationMs: Long = 0L,
    val addedAt: Long = 0L,
    val sizeBytes: Long? = null,
) {
    /**
     * Only LOCAL and RECORDING sources count as on-device; every other source counts as remote.
     */
    val isRemote: Boolean get() = source != SourceKind.LOCAL && source != SourceKind.RECORDING
}
