package fr.welvanix.noxely.radio

/** État de l'enregistrement tel qu'exposé à l'interface. */
data class RecordingStatus(
    val station: RadioStation? = null,
    val startedAt: Long = 0L,
    val bytes: Long = 0L,
    /** Dernier titre lu pendant l'enregistrement. */
    val currentTitle: String? = null,
    /** Titre attendu pour la capture. */
    val waitingFor: String? = null
) {
    val isRecording: Boolean get() = station != null
    /**
     * Reads the wall clock on each access, so the value keeps growing while recording; a startedAt
     * of 0 means not started.
     */
    val elapsedMs: Long get() =
        if (startedAt == 0L) 0L else System.currentTimeMillis() - startedAt
}
