/*
 * Four library filter choices, each carrying a French display label.
 */
package fr.welvanix.noxely.ui.library

internal enum class LibraryFilter(public val label: String) {
    ALL("Tout"),
    AUDIO("Musique"),
    VIDEO("Vidéo"),
    OFFLINE("Hors ligne"),
}
