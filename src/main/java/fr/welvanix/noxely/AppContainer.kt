/*
 * Builds the app's shared services once and wires them together. Stores and repositories get the
 * application Context and one process-wide coroutine scope, and services that depend on others
 * take them as constructor arguments. Properties initialise from top to bottom, so each dependency
 * has to stay declared above the service that uses it. The scope uses a SupervisorJob, so a
 * failing child coroutine does not cancel the others.
 */
package fr.welvanix.noxely

import android.content.Context

import fr.welvanix.noxely.library.ArtworkFinder
import fr.welvanix.noxely.library.ImportedStore
import fr.welvanix.noxely.library.LibraryRepository
import fr.welvanix.noxely.library.LocalMediaScanner
import fr.welvanix.noxely.library.PlaylistStore
import fr.welvanix.noxely.offline.DownloadTracker
import fr.welvanix.noxely.offline.OfflineModule
import fr.welvanix.noxely.playback.PlayerController
import fr.welvanix.noxely.radio.RadioDirectory
import fr.welvanix.noxely.radio.WatchScanner
import fr.welvanix.noxely.radio.WatchStore
import fr.welvanix.noxely.sources.ArchiveOrgCatalog
import fr.welvanix.noxely.sources.Catalog
import fr.welvanix.noxely.sources.CatalogId
import fr.welvanix.noxely.sources.CatalogItem
import fr.welvanix.noxely.sources.LibriVoxCatalog
import fr.welvanix.noxely.sources.RssImporter
import fr.welvanix.noxely.sources.UrlImporter
import fr.welvanix.noxely.sources.WikimediaCatalog
import fr.welvanix.noxely.sync.ServerSettings
import fr.welvanix.noxely.sync.SyncClient
import fr.welvanix.noxely.update.UpdateRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Composition root. Created once per process by [NoxelyApp]. */
class AppContainer(context: Context) {

    // Process-scoped coroutine scope that outlives any single screen.
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * DownloadTracker on the next line takes this module's downloadManager, so OfflineModule must
     * stay first.
     */
    val offline = OfflineModule(context)
    val downloads = DownloadTracker(context, offline.downloadManager, scope)
    val imported = ImportedStore(context, scope)
    /**
     * Uses the same ImportedStore instance that SyncClient receives below.
     */
    val library = LibraryRepository(LocalMediaScanner(context), imported, scope)
    val playlists = PlaylistStore(context, scope)
    val artwork = ArtworkFinder()
    val radio = RadioDirectory()
    val watches = WatchStore(context, scope)
    /**
     * WatchScanner reads the radio directory and the watch store, so it must stay below both.
     */
    val watchScanner = WatchScanner(radio, watches)
    val urlImporter = UrlImporter()
    val rssImporter = RssImporter()

    /**
     * associateBy keeps only the last catalog for a repeated id, so each entry needs a distinct
     * id. The second Archive.org catalog gets the UNDERGROUND id and the two listed names.
     * LibriVox reuses the shared rssImporter.
     */
    val catalogs: Map<CatalogId, Catalog> = listOf(
        ArchiveOrgCatalog(),
        ArchiveOrgCatalog(
            CatalogId.UNDERGROUND,
            listOf("netlabels", "freemusicarchive"),
        ),
        LibriVoxCatalog(rssImporter),
        WikimediaCatalog(),
    ).associateBy { it.id }

    // The catalog item that is currently open.
    var openedCatalogItem: CatalogItem? = null

    /**
     * The lambda calls library.entry on each lookup, not once at construction.
     */
    val player = PlayerController(context, scope) { id -> library.entry(id) }

    val updates = UpdateRepository(context, "1.7.0")

    // Sync with a Noxely server; only the unrouted ServerScreen uses them.
    val serverSettings = ServerSettings(context, scope)
    /**
     * Shares the ImportedStore with the library repository and reads the server settings created
     * just above.
     */
    val sync = SyncClient(context, serverSettings, imported)
}
