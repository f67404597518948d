package fr.welvanix.noxely.ui.radio

import android.content.Context
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.radio.Watch
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Recherche « partout » : le titre est guetté sur toutes les stations. */
internal object WatchSearch {
    suspend fun enqueueAnywhere(container: AppContainer, query: String) = AddWatchJob(container, query).run()
}

/** Historique des recherches, gardé dans `search_history.json`. */
internal object SearchHistory {
    suspend fun clear(context: Context) {
        withContext(Dispatchers.IO) { File(context.filesDir, "search_history.json").delete() }
    }
}

/** Action d'une ligne de veille : la supprimer, comme [StopWatchClick]. */
internal typealias WatchRowAction = StopWatchClick

/** Bloc lancé par [WatchLaunchAction] : supprime la veille. */
internal class WatchLaunchBlock(
    private val container: AppContainer,
    private val watch: Watch,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = RemoveWatchJob(container, watch).run()
}
