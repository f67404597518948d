/*
 * Holds the app's fixed identity and descriptive texts: name, tagline, version, credits,
 * repository links, license status, and lists of features, guarantees and technical stack. Every
 * member is either a compile-time constant or a read-only list built once when the object is first
 * initialized, so there is no mutable state and no call order to respect. FEATURES and STACK are
 * lists of title-to-text pairs, while GUARANTEES is a plain list of sentences.
 */
package fr.welvanix.noxely.ui.about

/**
 * Identité de l'application.
 */
object AppInfo {

    /**
     * NAME and TAGLINE are const, so the compiler inlines their literal into each place that reads
     * them.
     */
    const val NAME = "Noxely"

    const val TAGLINE = "Mettez la musique de côté pendant que vous avez du réseau."

    /**
     * Unlike its neighbours, VERSION is a property with a getter rather than a const, so it is not
     * inlined and is read through the getter each time, which returns the same literal on every
     * call.
     */
    val VERSION: String
        get() = "1.7.0"

    /** Ligne de crédit de l'application. */
    const val AUTHORSHIP = "Application développée avec l'assistance de l'IA, sous la direction et la supervision de Camille."

    /**
     * AUTHOR and AUTHOR_ROLE give the credit as two short separate fields, alongside the full
     * AUTHORSHIP sentence above.
     */
    const val AUTHOR = "Camille"

    const val AUTHOR_ROLE = "Conception, direction et supervision"

    /** Adresse publique du dépôt. */
    const val REPOSITORY = "https://forge.example/owner/Noxely"

    /** Page de l'auteur sur la forge du dépôt. */
    const val AUTHOR_URL = "https://forge.example/owner"

    /** Commit des sources de cette version, affiché dans l'onglet Garanties. */
    const val SOURCE_COMMIT = "4c5749c"

    /**
     * La licence reste à définir.
     */
    const val LICENSE_DEFINED = false

    /**
     * The wording of this text matches the false LICENSE_DEFINED flag above, but nothing in code
     * links the two, so changing one leaves the other as it is.
     */
    const val LICENSE = "Licence à définir"

    /**
     * Ce que l'application permet — raconté par l'usage, pas par la technique.
     */
    val FEATURES = listOf(
        "Écouter sans réseau" to
            "Ce que vous mettez de côté reste lisible dans le métro, en avion ou forfait épuisé. " +
                "Audio et vidéo, avec les commandes au casque et sur l'écran verrouillé.",
        "Choisir piste par piste" to
            "Un album ou un livre affiche ses pistes avec leur durée et leur taille. " +
                "Vous cochez ce que vous emportez, et le bouton annonce le poids exact avant de lancer.",
        "Essayer avant de garder" to
            "Un appui sur une piste la joue en ligne, sans rien mettre en cache. " +
                "On décide après.",
        "Puiser dans des catalogues libres" to
            "Internet Archive, Underground (netlabels et Free Music Archive), LibriVox et Wikimedia Commons, " +
                "sans compte ni clé, avec filtrage par langue.",
        "Écouter et enregistrer la radio" to
            "Les stations les plus écoutées, ce qu'elles diffusent à l'instant, " +
                "et l'enregistrement d'un direct — qui prend le nom du morceau annoncé.",
        "Guetter un morceau" to
            "Vous nommez un titre : l'enregistrement se déclenche dès que la station l'annonce, " +
                "et s'arrête à la fin du morceau.",
        "Organiser en playlists" to
            "Des listes nommées, alimentées d'un appui long, lues à la suite.",
        "Rester à jour" to
            "L'application surveille les publications du dépôt, télécharge la nouvelle version en Wi-Fi " +
                "et propose de l'installer.",
    )

    /**
     * Les engagements de l'application envers l'utilisateur.
     */
    val GUARANTEES_INTRO =
        "Noxely est un outil personnel : rien n'y transite par un service tiers, " +
            "et rien ne s'y télécharge sans un geste de votre part."

    /**
     * Unlike FEATURES and STACK, entries here are single strings with no title. Each one joins two
     * literals with +, which only splits long text across source lines and adds no separator, so
     * the trailing space in the first literal is what keeps the words apart.
     */
    val GUARANTEES = listOf(
        "Aucun compte, aucune inscription, aucune télémétrie : " +
            "le projet n'embarque aucune bibliothèque d'analyse d'audience.",
        "Les seules connexions sortantes sont celles des adresses que vous ajoutez " +
            "et des catalogues que vous interrogez.",
        "Le cache ne contient que ce que vous avez demandé à garder : " +
            "rien n'y est écrit pendant une écoute en ligne, et rien n'en est effacé sans votre geste.",
        "Le contenu mis en cache est exclu des sauvegardes dans le nuage " +
            "et des transferts d'appareil à appareil.",
        "Un téléchargement interrompu par une panne de serveur repart seul, trois fois, en espaçant " +
            "les tentatives ; sans réseau, il attend son retour.",
        "Les catalogues proposés ne présentent que des œuvres libres de droits ou du domaine public ; " +
            "les éléments en accès restreint sont écartés avant même d'être affichés.",
        "Le jeton qui sert à vérifier les mises à jour est en lecture seule et ne peut rien publier.",
    )

    /** Ce qui tourne dessous. */
    val STACK = listOf(
        "Interface" to "Jetpack Compose, Material 3, thèmes clair et sombre",
        "Lecture" to "Media3 / ExoPlayer, MediaSessionService, notification système",
        "Hors connexion" to "Cache Media3 non évinçant, WorkManager pour la reprise",
        "Bibliothèque" to "MediaStore pour l'appareil, fichiers JSON pour les imports",
        "Réseau" to "HttpURLConnection, kotlinx.serialization, flux ICY pour la radio",
        "Publication" to "APK signé, releases Gitea, mise à jour intégrée",
    )
}
