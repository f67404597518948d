/*
 * Pairs a filter language code with its readable label.
 */
package fr.welvanix.noxely.sources

data class CatalogLanguage(val code: String, val label: String)
