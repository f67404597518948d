package fr.welvanix.noxely.ui.about

import android.content.Context

/**
 * Les notes de version embarquées avec l'application, lues depuis l'asset `CHANGELOG.md`.
 *
 * Format volontairement simple : des versions `## x.y.z`, des sections `###`,
 * des puces `- `.
 */

/** Une ligne utile du changelog : titre de version, titre de section ou puce. */
sealed interface ChangelogLine {
    data class Version(val text: String) : ChangelogLine
    data class Section(val text: String) : ChangelogLine
    data class Bullet(val text: String) : ChangelogLine
}

/** Une version telle que l'écran « À propos » l'affiche. */
class ChangelogEntry(val version: String, val date: String, val oriented: Boolean, val items: List<String>)

/**
 * Groups the bullets under their version. A heading "## [1.7.0] - 2026-01-10" gives version
 * "1.7.0" and date "2026-01-10"; a heading ending in "Oriented" marks the version as oriented.
 * Sections are not shown.
 */
fun changelogEntries(lines: List<ChangelogLine>): List<ChangelogEntry> {
    val out = mutableListOf<ChangelogEntry>()
    for (line in lines) {
        if (line is ChangelogLine.Version) {
            val parts = line.text.removeSuffix("Oriented").trim().split(" - ", limit = 2)
            out += ChangelogEntry(parts[0], parts.getOrElse(1) { "" }, line.text.endsWith("Oriented"), mutableListOf())
        } else if (line is ChangelogLine.Bullet) {
            (out.lastOrNull()?.items as? MutableList<String>)?.add(line.text)
        }
    }
    return out
}

/**
 * Lit les [limitVersions] dernières versions.
 */
fun readChangelog(context: Context, limitVersions: Int = 6): List<ChangelogLine> {
    // A missing or unreadable asset yields an empty list instead of an exception.
    val brut = runCatching {
        context.assets.open("CHANGELOG.md").bufferedReader().use { it.readText() }
    }.getOrElse { return emptyList() }

    val out = mutableListOf<ChangelogLine>()
    var vus = 0

    for (ligne in brut.lineSequence()) {
        // Trimming lets indented bullets and headings still match their prefixes.
        val l = ligne.trim()
        when {
            // Counting happens before the check, so reaching the heading of version
            // limitVersions+1 stops parsing. A limit of 0 returns nothing.
            l.startsWith("## ") -> {
                vus++
                if (vus > limitVersions) break
                // "## [x.y.z]" → "x.y.z"
                out += ChangelogLine.Version(l.removePrefix("## ").replace("[", "").replace("]", ""))
            }

            // Unlike bullets, sections are kept even before any version heading.
            l.startsWith("### ") -> out += ChangelogLine.Section(l.removePrefix("### "))
            // Bullets before the first version heading are dropped.
            l.startsWith("- ") && vus > 0 -> out += ChangelogLine.Bullet(l.removePrefix("- "))
            // Only a non-blank line that follows a bullet is joined to it. Blank lines and other
            // text are ignored. For example, "- Fix" then "  crash" gives "Fix crash".
            l.isNotEmpty() && vus > 0 && out.lastOrNull() is ChangelogLine.Bullet -> {
                // Une ligne qui prolonge la puce précédente s'ajoute à la même entrée.
                val dernier = out.removeAt(out.lastIndex) as ChangelogLine.Bullet
                out += ChangelogLine.Bullet("${dernier.text} $l")
            }
        }
    }
    return out
}
