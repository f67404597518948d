package fr.welvanix.noxely.ui.components

import java.util.Locale

/** Formate une durée en ms en `m:ss` ou `h:mm:ss`. */
public fun formatDuration(millis: Long): String {
    // Zero or negative durations show a placeholder instead of "0:00".
    if (millis <= 0L) return "--:--"
    val total = millis / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Hours appear only from one hour up: 3 725 000 ms gives "1:02:05", 125 000 ms gives "2:05".
    return if (h > 0) "%d:%02d:%02d".format(Locale.FRANCE, h, m, s)
    else "%d:%02d".format(Locale.FRANCE, m, s)
}

/** Formate une taille en octets en Ko/Mo/Go lisible. */
public fun formatBytes(bytes: Long): String {
    if (bytes <= 0L) return "0 Mo"
    return when {
        // Decimal units with French formatting: 1 500 000 bytes gives "1,5 Mo".
        bytes < 1_000_000L -> "%.0f Ko".format(Locale.FRANCE, bytes / 1e3)
        bytes < 1_000_000_000L -> "%.1f Mo".format(Locale.FRANCE, bytes / 1e6)
        else -> "%.2f Go".format(Locale.FRANCE, bytes / 1e9)
    }
}
