package fr.welvanix.noxely.ui.browse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.sources.CatalogId
import fr.welvanix.noxely.sources.CatalogItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

/** Recherche dans un catalogue libre ; un résultat ouvre ses pistes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogBrowseScreen(
    container: AppContainer,
    catalogId: CatalogId,
    onBack: () -> Unit,
    onItemClick: (CatalogItem) -> Unit,
    contentPadding: PaddingValues,
) {
    // getValue throws if the container has no catalog for this id, so every CatalogId reaching
    // this screen must be registered.
    val catalog = container.catalogs.getValue(catalogId)
    val scope = rememberCoroutineScope()
    // The field starts on the catalog's sample query, searched at once.
    var query by rememberSaveable(catalogId) { mutableStateOf(catalogId.suggestion) }
    // Keyed on catalogId so each catalog starts on all languages; null means no language filter.
    var language by rememberSaveable(catalogId) { mutableStateOf<String?>(null) }
    // These are not saved, so they start empty after a recreation until the LaunchedEffect search
    // refills them.
    var results by remember { mutableStateOf<List<CatalogItem>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The pending search, cancelled by the next one so a late answer never replaces newer results.
    var request by remember { mutableStateOf<Job?>(null) }

    // A blank query returns at once, leaving the previous results, error and loading flag as they
    // were.
    suspend fun search() {
        if (query.isBlank()) return
        request?.cancel()
        // Records this coroutine's own Job, so the next search can cancel it before it writes.
        request = currentCoroutineContext()[Job]
        loading = true
        error = null
        // Success with an empty list also sets an error, so the message replaces the list rather
        // than showing an empty list.
        catalog.search(query.trim(), language)
            .onSuccess { results = it; if (it.isEmpty()) error = "Aucun résultat" }
            .onFailure { error = it.message ?: "Catalogue indisponible" }
        loading = false
    }

    // Typing does not search; only a catalog or language change, or the keyboard search action,
    // does.
    LaunchedEffect(catalogId, language) { search() }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(catalogId.title) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") } },
        )
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text(catalogId.suggestion) },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { scope.launch { search() } }),
            shape = MaterialTheme.shapes.large,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // Catalogs with no languages show no chip row, and language stays null.
        if (catalog.languages.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // "Toutes" maps to null, which the search passes on as no filter.
                FilterChip(selected = language == null, onClick = { language = null }, label = { Text("Toutes") })
                catalog.languages.forEach { l ->
                    FilterChip(selected = language == l.code, onClick = { language = l.code }, label = { Text(l.label) })
                }
            }
        }
        when {
            // Loading wins over error, and error wins over results, so stale results stay hidden
            // while a search runs.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            error != null -> Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(error!!, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            }
            else -> LazyColumn(contentPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding())) {
                // Item ids must be unique within one result list, as lazy-list keys must be.
                items(results, key = { it.id }) { item ->
                    ListItem(
                        headlineContent = { Text(item.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                        supportingContent = {
                            Text(listOf(item.subtitle, item.hint).filter { it.isNotBlank() }.joinToString(" · "), maxLines = 2)
                        },
                        modifier = Modifier.clickable { onItemClick(item) },
                    )
                }
            }
        }
    }
}
