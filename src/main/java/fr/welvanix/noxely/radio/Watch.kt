package fr.welvanix.noxely.radio

import kotlinx.serialization.Serializable

/** Veille : un titre guetté sur toutes les stations jusqu'à ce qu'il passe à l'antenne. */
@Serializable
data class Watch(
    val id: String,
    val query: String,
    val isFound: Boolean = false,
    /** Station on which the title was heard. */
    val foundOn: String? = null,
    /** Title as announced by the stream. */
    val foundTitle: String? = null,
    /** Epoch milliseconds of the last scan that covered this watch. */
    val lastScanAt: Long? = null,
    val scans: Int = 0,
)
