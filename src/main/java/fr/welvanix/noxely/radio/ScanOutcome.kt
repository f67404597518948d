package fr.welvanix.noxely.radio

/** Bilan d'une passe de scan. */
data class ScanOutcome(
    /** Stations effectivement écoutées pendant la passe. */
    val stationsProbed: Int,
    /** Titres réellement lus dans les flux. */
    val titlesRead: Int,
    /** Titre trouvé dans le flux, ou null. */
    val matched: String?,
    val matchedOn: String?
)
