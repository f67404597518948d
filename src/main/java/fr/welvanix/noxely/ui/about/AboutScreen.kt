/*
 * Draws the About screen: a top bar with a back action, a fixed identity header, a scrollable tab
 * row, and below it exactly one tab body chosen by a saved index. Each tab is a LazyColumn filled
 * from AppInfo lists, from changelog entries built once by changelogEntries(readChangelog(...)),
 * or from fixed text. Every tab gets only the bottom inset from the caller's padding. The index
 * changes only when a Tab is tapped, which recomposes the when-branch. Changelog bullets go
 * through emphasised, and the author cards open addresses with an ACTION_VIEW intent from the
 * current context.
 */
package fr.welvanix.noxely.ui.about

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import fr.welvanix.noxely.R

/** Écran « À propos » — onglets défilants, contenu alimenté par [AppInfo] et le changelog. */
private val TABS = listOf("⭐ Fonctions", "🛡️ Garanties", "🧱 Technique", "🕓 Journal", "👤 Auteur")

/**
 * onBack runs only from the arrow button. Of contentPadding, only the bottom value is used; its
 * top, start and end are ignored here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit, contentPadding: PaddingValues) {
    // rememberSaveable keeps the selection across configuration changes, starting at 0 (the first
    // tab). The index is both the position in TABS and the key of the when below, so reordering
    // TABS means reordering those branches too.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // En mode inset (contentPadding non nul), chaque onglet doit réserver le bas de la nav bar.
    val innerPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding())
    // Inset haut géré par la TopAppBar ; inset bas passé à la LazyColumn active.
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("À propos") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                }
            }
        )
        // The header sits outside the tab bodies, so it stays in place while the active list
        // scrolls under the tab row.
        Identity()
        // The tab index can only be set from this forEachIndexed, so it always stays within 0
        // until TABS.size. The 16dp edge padding matches the horizontal padding of every tab body.
        ScrollableTabRow(selectedTabIndex = tab, edgePadding = 16.dp) {
            TABS.forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
            }
        }
        // Any value other than 0 to 3 falls into else and shows the author tab. A new title added
        // to TABS without its own branch would therefore show author content.
        when (tab) {
            0 -> FeaturesTab(innerPadding)
            1 -> GuaranteesTab(innerPadding)
            2 -> StackTab(innerPadding)
            3 -> ChangelogTab(innerPadding)
            else -> AuthorTab(innerPadding)
        }
    }
}

/**
 * The image has a null contentDescription, so screen readers skip it and read the name and tagline
 * instead. Crop fills the 80dp square before the 20dp rounded clip.
 */
@Composable
private fun Identity() {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Image(
            painter = painterResource(R.mipmap.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.size(80.dp).clip(RoundedCornerShape(20.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.size(6.dp))
        Text("Noxely", style = MaterialTheme.typography.headlineSmall)
        Text("Mettez la musique de côté pendant que vous avez du réseau.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.size(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The version text is read from AppInfo.VERSION at each composition. The third pill
            // uses a fixed green instead of a theme color, so it does not change between light and
            // dark schemes.
            Pill("v${AppInfo.VERSION}", MaterialTheme.colorScheme.primary)
            Pill("Licence à définir", MaterialTheme.colorScheme.error)
            Pill("Hors ligne", Color(0xFF2E7D32))
        }
        Spacer(Modifier.size(12.dp))
    }
}

@Composable
private fun Pill(text: String, tint: Color) {
    // One tint drives both parts of the pill: the text uses it fully opaque, and the background
    // uses it at 14% alpha. Passing primary, for example, gives primary text on a pale primary
    // capsule.
    Surface(shape = CircleShape, color = tint.copy(alpha = 0.14f)) {
        Text(text, modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            color = tint, style = MaterialTheme.typography.labelMedium)
    }
}

/** Petit texte d'accompagnement en bas d'un onglet. */
@Composable
private fun Footnote(text: String) {
    Text(text, modifier = Modifier.padding(vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
}

/** Encadré teinté, même principe que [Pill] sur toute la largeur. */
@Composable
private fun SoftBox(text: String, color: Color) {
    // The background uses 12% alpha, slightly lighter than Pill's 14%, behind full-tint text.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = color.copy(alpha = 0.12f)) {
        Text(text, modifier = Modifier.padding(12.dp), color = color, style = MaterialTheme.typography.bodySmall)
    }
}

/** Petite icône de dépôt de code. */
@Composable
private fun MiniGithub(tint: Color) {
    Icon(Icons.Rounded.Code, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
}

// ---------- Onglets ----------

@Composable
private fun FeaturesTab(pad: PaddingValues) {
    // The horizontal padding goes on the modifier, while pad goes to contentPadding. That way the
    // last row can scroll above the navigation bar instead of being cut off by it.
    LazyColumn(Modifier.padding(horizontal = 16.dp), contentPadding = pad, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each FEATURES element is read through first (the bold title) and second (the muted
        // description).
        items(AppInfo.FEATURES) { f ->
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(f.first, fontWeight = FontWeight.SemiBold)
                    Text(f.second, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The footnote is the last item after all features, so it still shows when FEATURES is
        // empty.
        item { Footnote("Tout fonctionne sans aucun compte. Les liens « À lire / À regarder » exigent Internet.") }
    }
}

@Composable
private fun GuaranteesTab(pad: PaddingValues) {
    LazyColumn(Modifier.padding(horizontal = 16.dp), contentPadding = pad, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // This tinted box is always the first row. It puts a '#' before the value of
        // AppInfo.SOURCE_COMMIT.
        item { SoftBox("Source vérifiée  \u2022  dernière release #${AppInfo.SOURCE_COMMIT}", MaterialTheme.colorScheme.tertiary) }
        // Each GUARANTEES element is used directly as the Text content. The Row holds a single
        // Column, so each card shows just that one text.
        items(AppInfo.GUARANTEES) { g ->
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Column {
                        Text(g, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        item {
            Footnote("Pourquoi le code est affiché : une app qui promet la confidentialité ne doit pas vous demander de croire sur parole. APK open source, signé.")
        }
    }
}

@Composable
private fun StackTab(pad: PaddingValues) {
    LazyColumn(Modifier.padding(horizontal = 16.dp), contentPadding = pad, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // STACK elements are read through first and second like FEATURES. Here the second line
        // uses bodyMedium in the default color rather than a muted small style.
        items(AppInfo.STACK) { s ->
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(s.first, fontWeight = FontWeight.SemiBold)
                    Text(s.second, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        item {
            Footnote("Le détail exact (versions exactes, libellés de release) n'est exposé que dans l'archive publique du commit — jamais ici, pour qu'un failli ne puisse pas s'en servir comme carte.")
        }
    }
}

@Composable
private fun ChangelogTab(pad: PaddingValues) {
    // The context is taken at composition and passed to readChangelog inside remember. The file is
    // therefore read only on the first composition of this tab, not on later ones.
    val ctx = LocalContext.current
    // Lu une seule fois, puis mémorisé pour les recompositions.
    val entries = remember { changelogEntries(readChangelog(ctx)) }
    LazyColumn(Modifier.padding(horizontal = 16.dp), contentPadding = pad, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // If parsing yields no entries, a single placeholder line appears before the footnote. The
        // check runs on the remembered list, so it triggers no new read.
        if (entries.isEmpty()) item { Text("Source non disponible.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 10.dp)) }
        items(entries) { e ->
            Column(Modifier.padding(horizontal = 4.dp, vertical = 8.dp)) {
                // Bottom alignment lines up the smaller date and label text with the version's
                // baseline area.
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(e.version, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                    Text(e.date, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    // The extra tertiary label appears only for entries whose oriented flag is
                    // true.
                    if (e.oriented) Text("licence Galactica", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelSmall)
                }
                // The bullet and the item are separate Texts in a Row. The item Text gets the
                // width left after the bullet, so its wrapped lines start under the text, not
                // under the bullet.
                e.items.forEach { Row { Text("•", modifier = Modifier.padding(end = 5.dp)); Text(emphasised(it), style = MaterialTheme.typography.bodySmall) } }
            }
        }
        item { Footnote("Journal des versions (CHANGELOG.md, embarqué). \"Oriented\" = version portée sous licence Galactica (oblitération). Le commit de la build est dans l'APK.") }
    }
}

/** Rend les segments `**texte**` en semi-gras. */
@Composable
private fun emphasised(s: String): AnnotatedString = buildAnnotatedString {
    // rest holds the unconsumed tail. Each pass appends the plain text before a pair of markers,
    // then the text between them in semi-bold, then drops everything up to and including the
    // closing marker. For example, "a **b** c" appends "a ", a bold "b", and then leaves " c".
    var rest = s
    while (true) {
        val s0 = rest.indexOf("**")
        if (s0 < 0) break
        // The search for the closing marker starts just past the opening one, so "****" yields an
        // empty bold span. An unmatched opening marker ends the loop, and the lone "**" stays as
        // literal text through the final append.
        val e0 = rest.indexOf("**", s0 + 2)
        if (e0 < 0) break
        append(rest.substring(0, s0))
        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
            append(rest.substring(s0 + 2, e0))
        }
        rest = rest.substring(e0 + 2)
    }
    // This adds whatever follows the last complete pair, or the whole string when it has no pair.
    append(rest)
}

/**
 * The tab is a single item holding two clickable cards. Without spacedBy on the LazyColumn, their
 * 12dp gap comes from the inner Column.
 */
@Composable
private fun AuthorTab(pad: PaddingValues) {
    LazyColumn(Modifier.padding(horizontal = 16.dp), contentPadding = pad) {
        item {
            // The context is read inside the item lambda and captured by both click handlers to
            // start the view intents.
            val ctx = LocalContext.current
            Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Clipping comes before clickable, so the press ripple stays inside the 12dp
                // rounded corners. A tap starts ACTION_VIEW on AppInfo.AUTHOR_URL parsed with
                // toUri.
                Card(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, AppInfo.AUTHOR_URL.toUri())) },
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
                ) {
                    // The icon box is fixed at 22dp. weight(1f) gives the text column the rest of
                    // the row, so long text wraps instead of pushing the icon out.
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) { MiniGithub(MaterialTheme.colorScheme.onSurface) }
                    Column(Modifier.weight(1f)) {
                        Text(AppInfo.AUTHOR, fontWeight = FontWeight.SemiBold)
                        Text("Auteur", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(10.dp))
                        Text("Mettre presque n'importe quelle musique en écoute hors-ligne, et trouver de quoi lire ou regarder — avec un cercueil de Galactica dissimulé dedans pour que tout cela reste, même à l'interne, de gré ou de force et UNIQUEMENT SELON SA PROPRE LICENCE, GPL-3.0.",
                            style = MaterialTheme.typography.bodyMedium) }
                }
                }
                // This card uses the same layout as the first one, but its click opens a fixed
                // address written inline instead of a value from AppInfo.
                Card(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, "https://maintenance.example/install".toUri())) },
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
                ) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) { MiniGithub(MaterialTheme.colorScheme.onSurface) }
                    Column(Modifier.weight(1f)) {
                        Text("Galactica", fontWeight = FontWeight.SemiBold)
                        Text("Assistant de maintenance", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(10.dp))
                        Text("Module de modération léger appelé Arsouye, qui merge les PR, puis GitHub Actions signe l'APK.", style = MaterialTheme.typography.bodySmall) }
                }
                }
            }
        }
    }
}
