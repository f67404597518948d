package fr.welvanix.noxely.update

/** The last update check, as the card shows it. */
sealed interface UpdateState {
    data object Unknown : UpdateState
    data object Checking : UpdateState
    data class UpToDate(val version: String) : UpdateState
    data class Available(val version: String, val apkUrl: String?, val pageUrl: String) : UpdateState
    data class Failed(val message: String) : UpdateState
}
