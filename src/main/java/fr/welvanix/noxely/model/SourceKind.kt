package fr.welvanix.noxely.model

/**
 * Where an entry comes from; the label is shown in the French interface.
 */
enum class SourceKind(val label: String) {
    /**
     * Labels are shown to users, so changing one changes the interface text.
     */
    LOCAL("Appareil"),
    RECORDING("Enregistrements"),
    URL("Liens"),
    PODCAST("Podcasts"),
    SERVER("Serveur"),
}
