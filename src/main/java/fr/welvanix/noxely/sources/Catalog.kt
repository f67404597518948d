/*
 * Defines the contract each catalog source implements: search turns a query into catalog items,
 * and tracks expands one item into playable entries. Both wrap their outcome in Result.
 */
package fr.welvanix.noxely.sources

import fr.welvanix.noxely.model.MediaEntry

interface Catalog {
    val id: CatalogId
    suspend fun search(query: String, language: String? = null): Result<List<CatalogItem>>
    suspend fun tracks(item: CatalogItem): Result<List<MediaEntry>>

    /** Langues proposées pour filtrer la recherche. */
    val languages: List<CatalogLanguage>
        get() = emptyList()
}

/**
 * Codes are English language names, and labels are French display names.
 */
val COMMON_LANGUAGES: List<CatalogLanguage> = listOf(
    CatalogLanguage("French", "Français"),
    CatalogLanguage("English", "Anglais"),
    CatalogLanguage("German", "Allemand"),
    CatalogLanguage("Spanish", "Espagnol"),
    CatalogLanguage("Italian", "Italien"),
    CatalogLanguage("Dutch", "Néerlandais")
)
