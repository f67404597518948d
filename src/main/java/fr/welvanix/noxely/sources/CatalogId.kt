/*
 * Lists the catalogs the app can browse. Each carries French display text: a title, a description,
 * a license summary and a sample search term such as an artist or genre.
 */
package fr.welvanix.noxely.sources

/**
 * Each Catalog implementation reports one of these constants through its id property.
 */
enum class CatalogId(
    val title: String,
    val description: String,
    val license: String,
    val suggestion: String
) {
    ARCHIVE(
        title = "Internet Archive",
        description = "Musique, concerts et films versés au domaine public ou sous licence libre.",
        license = "Domaine public / Creative Commons",
        suggestion = "Grateful Dead"
    ),
    LIBRIVOX(
        title = "LibriVox",
        description = "Livres audio lus par des bénévoles, tous dans le domaine public.",
        license = "Domaine public",
        suggestion = "Jules Verne"
    ),
    /**
     * Netlabels and Free Music Archive share this one constant.
     */
    UNDERGROUND(
        title = "Underground",
        description = "Netlabels et Free Music Archive : des dizaines de milliers de morceaux d'artistes indépendants, publiés sous licence libre.",
        license = "Creative Commons / netlabels",
        suggestion = "ambient"
    ),
    WIKIMEDIA(
        title = "Wikimedia Commons",
        description = "Enregistrements classiques, archives sonores et musique libre hébergés par Wikimedia.",
        license = "Domaine public / Creative Commons",
        suggestion = "Chopin"
    )
}
