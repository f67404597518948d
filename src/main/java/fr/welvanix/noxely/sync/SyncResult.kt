package fr.welvanix.noxely.sync

/** Résultat d'une opération de sync. */
data class SyncResult(
    val added: Int,
    val failed: Int,
    val message: String,
)
