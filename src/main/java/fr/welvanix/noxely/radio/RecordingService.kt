package fr.welvanix.noxely.radio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import fr.welvanix.noxely.NoxelyApp
import fr.welvanix.noxely.sources.openConnection
import java.io.OutputStream
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Foreground recorder. Reads a station's stream with its inline ICY metadata and writes the audio
 * through [RecordingSink], keeping [Recorder]'s status. With a wanted title it waits until
 * StreamTitle contains it, then records that title until the title changes; otherwise it records
 * until stopped or until the stream ends. The file then lands in the library as a recording.
 */
class RecordingService : Service() {

    /**
     * IO because the loop blocks on network reads; SupervisorJob keeps one failed recording from
     * cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /** Bumped by every new start and by onDestroy: a loop whose generation is past ends. */
    @Volatile private var generation = 0
    /**
     * Kept so the main thread can disconnect it and end the blocking read on the IO thread.
     */
    @Volatile private var connection: HttpURLConnection? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a stream url there is nothing to record, so this start is dropped and stopped.
        val station = intent?.station() ?: return START_NOT_STICKY.also { stopSelf(startId) }
        val wanted = intent.getStringExtra(EXTRA_WANTED).orEmpty()
        // Called first, since a service started with startForegroundService must enter the
        // foreground promptly.
        startForeground(
            NOTIFICATION_ID,
            foregroundNotification(CHANNEL, "Enregistrements radio", station.name,
                if (wanted.isBlank()) "Enregistrement en cours" else "En attente de « $wanted »"),
        )
        // A new start ends the running recording (its file is kept) before this one begins.
        val gen = ++generation
        // Breaks the previous loop's read so the join below does not wait on the stream.
        connection?.disconnect()
        val previous = job
        job = scope.launch {
            // Waiting keeps two recordings from writing at once and lets the previous one finish
            // its file.
            previous?.join()
            record(station, wanted, gen)
            // Only the latest start stops the service; an older loop ending after a restart leaves
            // it running.
            if (generation == gen) stopSelf(startId)
        }
        // After the process is killed the recording is not resumed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Closing the connection ends the blocking read; the loop then finishes the file.
        generation++
        connection?.disconnect()
        super.onDestroy()
    }

    private fun record(station: RadioStation, wanted: String, gen: Int) {
        // Reports the wanted title, or null when whatever plays is recorded.
        Recorder.started(station, wanted.ifBlank { null })
        var sink: RecordingSink? = null
        var out: OutputStream? = null
        var title: String? = null
        // Starts now so the duration is defined even if the loop ends before arming; arm() resets
        // it.
        var armedAt = System.currentTimeMillis()
        var bytes = 0L
        try {
            val conn = openConnection(station.streamUrl, timeoutMs = 30_000)
            // Asks the server to interleave metadata. Without an icy-metaint reply the loop reads
            // plain chunks.
            conn.setRequestProperty("Icy-MetaData", "1")
            connection = conn
            // Stopped while connecting: the catch below ends it like any stop.
            check(generation == gen)
            // Number of audio bytes between two metadata blocks; 0 means there are none.
            val metaInt = conn.getHeaderFieldInt("icy-metaint", 0)
            val mime = conn.contentType?.substringBefore(';')?.trim()?.takeIf { it.startsWith("audio/") } ?: "audio/mpeg"
            // Letters and digits only, e.g. AAC+ gives aac; an empty codec gives a file name
            // without extension.
            val ext = station.codec.lowercase().filter(Char::isLetterOrDigit)
            fun arm() {
                sink = RecordingSink(this, if (ext.isEmpty()) station.name else "${station.name}.$ext", mime)
                out = sink!!.open()
                armedAt = System.currentTimeMillis()
            }
            // Without a wanted title the file opens before the first byte; otherwise it waits for
            // the title.
            if (wanted.isBlank()) arm()
            conn.inputStream.use { ins ->
                val buf = ByteArray(if (metaInt > 0) metaInt else 8 * 1024)
                while (generation == gen) {
                    // Audio up to the next metadata block (or a plain chunk without metadata).
                    val n = if (metaInt > 0) ins.readNBytes(buf, 0, metaInt) else ins.read(buf)
                    // End of stream ends the recording.
                    if (n <= 0) break
                    // Before arming, out is null and the audio is read but discarded.
                    out?.let { it.write(buf, 0, n); bytes += n; Recorder.progress(bytes) }
                    if (metaInt <= 0) continue
                    // A short block means the stream ended mid-block, so no metadata follows.
                    if (n < metaInt) break
                    // The length byte counts 16-byte units, e.g. 3 means 48 bytes; end of stream
                    // (-1) gives a negative length.
                    val metaLen = ins.read() * 16
                    if (metaLen < 0) break
                    // A zero length means no new metadata in this block.
                    if (metaLen == 0) continue
                    val announced = RadioDirectory.STREAM_TITLE.find(String(ins.readNBytes(metaLen), Charsets.UTF_8))
                        ?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }
                    // Only a change of title matters; repeats of the current one are skipped.
                    if (announced == null || announced == title) continue
                    if (wanted.isNotBlank()) {
                        // The wanted title has ended: what was recorded is that title.
                        if (out != null) break
                        // Matched as a case-insensitive substring of the announced title.
                        if (!announced.contains(wanted, ignoreCase = true)) continue
                        arm()
                        Recorder.armed(announced)
                    } else {
                        Recorder.title(announced)
                    }
                    title = announced
                }
            }
        } catch (_: Exception) {
            // Stopped, or the stream failed: what was recorded so far is kept.
        }
        // Also covers a loop that ended without a stop.
        connection?.disconnect()
        // A failed close or finish only skips the library refresh; Recorder still reports the
        // stop.
        val saved = runCatching {
            out?.close()
            sink?.finish(title ?: station.name, System.currentTimeMillis() - armedAt)
        }.getOrNull()
        // Only a saved file triggers a rescan, which brings it into the library as a recording.
        if (saved != null) (application as NoxelyApp).container.library.refreshLocal()
        Recorder.stopped()
    }

    companion object {
        private const val CHANNEL = "recording"
        private const val NOTIFICATION_ID = 41
        private const val EXTRA_WANTED = "wanted"

        /**
         * The station travels as extras because the service rebuilds it from the intent.
         */
        fun start(context: Context, station: RadioStation, wanted: String = "") {
            val intent = Intent(context, RecordingService::class.java)
                .putExtra("id", station.id).putExtra("name", station.name).putExtra("url", station.streamUrl)
                .putExtra("codec", station.codec).putExtra("bitrate", station.bitrate)
                .putExtra("country", station.country).putExtra("tags", station.tags)
                .putExtra("favicon", station.faviconUrl).putExtra(EXTRA_WANTED, wanted)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RecordingService::class.java))
        }

        /**
         * Only the url is required; missing strings become empty and the favicon stays null.
         */
        private fun Intent.station(): RadioStation? {
            val url = getStringExtra("url") ?: return null
            return RadioStation(
                id = getStringExtra("id").orEmpty(),
                name = getStringExtra("name").orEmpty(),
                streamUrl = url,
                codec = getStringExtra("codec").orEmpty(),
                bitrate = getIntExtra("bitrate", 0),
                country = getStringExtra("country").orEmpty(),
                tags = getStringExtra("tags").orEmpty(),
                faviconUrl = getStringExtra("favicon"),
            )
        }
    }
}

/** The ongoing notification of the radio services, on its own low-importance channel. */
internal fun Service.foregroundNotification(channel: String, channelName: String, title: String, text: String): Notification {
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .createNotificationChannel(NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_LOW))
    return Notification.Builder(this, channel)
        .setSmallIcon(android.R.drawable.presence_audio_online)
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .build()
}
