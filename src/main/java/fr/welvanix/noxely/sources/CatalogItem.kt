/*
 * Holds one search result, where optional fields default to null or empty.
 */
package fr.welvanix.noxely.sources

data class CatalogItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val artworkUri: String? = null,
    val hint: String = "",
    val sizeBytes: Long? = null
)
