/*
 * Adds the offline cache's byte size to the recordings' sizes, counting unknown sizes as zero.
 */
package fr.welvanix.noxely.ui.offline

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry

internal fun totalCacheSize(container: AppContainer, recordings: List<MediaEntry>): Long =
    container.offline.cacheSizeBytes() + recordings.sumOf { it.sizeBytes ?: 0L }
