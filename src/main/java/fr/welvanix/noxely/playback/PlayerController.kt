/*
 * Wraps one ExoPlayer and republishes it as two flows: state, rebuilt after every batch of player
 * events, and positionMs, refreshed every 500 ms while playing. play() replaces the queue, keeps
 * an optional title that becomes the album title in each item's metadata, and starts playback.
 * stop() clears all of this. Media ids are MediaEntry ids, so currentItem maps the playing item
 * back through the resolver given at construction, or through the queue.
 */
package fr.welvanix.noxely.playback

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.offline.OfflineModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The app's single ExoPlayer. Media are read through the downloads' cache without writing to it:
 * a downloaded entry plays from the cache, anything else (a preview included) streams and leaves
 * nothing behind.
 */
class PlayerController(
    context: Context,
    private val scope: CoroutineScope,
    private val resolve: (String) -> MediaEntry?,
) {
    /**
     * OfflineModule.shared returns the cache instance the downloads also use, because SimpleCache
     * locks its folder.
     */
    private val dataSource = CacheDataSource.Factory()
        .setCache(OfflineModule.shared(context.applicationContext).second)
        .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context))
        .setCacheWriteDataSinkFactory(null)

    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
        .build()

    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    /**
     * Mirrors the player's playlist, so currentItem can still find entries the resolver doesn't
     * know.
     */
    private var queue: List<MediaEntry> = emptyList()
    private var queueTitle: String? = null
    private var ticker: Job? = null

    /** The entry being played, looked up in the library first, then in the queue. */
    val currentItem: MediaEntry?
        get() = player.currentMediaItem?.mediaId?.let { id -> resolve(id) ?: queue.find { it.id == id } }

    init {
        player.addListener(object : Player.Listener {
            // onEvents fires once per batch of changes, so state is rebuilt once even when several
            // properties change together.
            override fun onEvents(player: Player, events: Player.Events) = publish()
        })
    }

    fun play(queue: List<MediaEntry>, startIndex: Int) = play(queue, startIndex, null)

    fun play(queue: List<MediaEntry>, startIndex: Int, title: String?) {
        // An empty queue is ignored and leaves current playback untouched. An out-of-range
        // startIndex is clamped: 7 on a 3-entry queue starts at index 2.
        if (queue.isEmpty()) return
        this.queue = queue
        queueTitle = title
        // queueTitle is set before mapping because toMediaItem reads it as the album title;
        // C.TIME_UNSET starts the chosen item at its default position.
        player.setMediaItems(queue.map { it.toMediaItem() }, startIndex.coerceIn(0, queue.size - 1), C.TIME_UNSET)
        player.prepare()
        player.play()
        publish()
    }

    fun play(entry: MediaEntry) = play(listOf(entry), 0)

    fun togglePlayPause() {
        if (player.isPlaying) player.pause() else {
            // Once the queue has ended, play alone does not restart it; seeking to the default
            // position replays the current item from its start.
            if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
            player.play()
        }
    }

    fun next() = player.seekToNext()

    fun previous() = player.seekToPrevious()

    /**
     * The player is stopped and emptied before the queue and title are cleared, so the final
     * publish reports an idle state with no media id.
     */
    fun stop() {
        player.stop()
        player.clearMediaItems()
        queue = emptyList()
        queueTitle = null
        publish()
    }

    /**
     * Negative positions become 0, and positionMs updates at once, even while paused, without
     * waiting for a tick.
     */
    fun seekTo(positionMs: Long) {
        player.seekTo(positionMs.coerceAtLeast(0L))
        _positionMs.value = player.currentPosition
    }

    /**
     * At 4 s, skipBy(-10_000) asks for -6 s, which seekTo clamps to 0.
     */
    fun skipBy(deltaMs: Long) = seekTo(player.currentPosition + deltaMs)

    private fun publish() {
        // duration is C.TIME_UNSET until known, and is published as 0 meanwhile.
        _state.value = PlayerUiState(
            mediaId = player.currentMediaItem?.mediaId,
            isPlaying = player.isPlaying,
            isIdle = player.playbackState == Player.STATE_IDLE,
            durationMs = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
            queueTitle = queueTitle,
            hasNext = player.hasNextMediaItem(),
            hasPrevious = player.hasPreviousMediaItem(),
        )
        _positionMs.value = player.currentPosition
        // The position ticks only while playing.
        if (player.isPlaying && ticker?.isActive != true) {
            // A ticker starts only when none is active. It ends once isPlaying turns false, and
            // the next publish while playing starts a new one.
            ticker = scope.launch {
                while (isActive && player.isPlaying) {
                    _positionMs.value = player.currentPosition
                    delay(500L)
                }
            }
        }
    }

    /**
     * queueTitle is read from the controller when the item is built, so each item carries the
     * title of the queue being set.
     */
    private fun MediaEntry.toMediaItem() = MediaItem.Builder()
        .setMediaId(id)
        .setUri(uri)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(subtitle)
                .setAlbumTitle(queueTitle)
                .build(),
        )
        .build()
}
