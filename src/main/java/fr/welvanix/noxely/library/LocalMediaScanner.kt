/*
 * Builds MediaEntry lists from MediaStore. scan checks permission, then on the IO dispatcher
 * queries the audio collection and then the video collection and concatenates them, each part
 * newest first. Each cursor row becomes one entry. Its id embeds the kind and the row id, and its
 * source is RECORDING when its relative path starts with RecordingSink.RELATIVE_PATH. Missing
 * titles and artists get fallbacks from the file name or a French label.
 */
package fr.welvanix.noxely.library

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.radio.RecordingSink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the device's audio and video from the MediaStore. Files under Music/Noxely are the app's
 * own radio recordings.
 */
class LocalMediaScanner(private val context: Context) {

    /**
     * One granted permission is enough: on API 33 and up, holding READ_MEDIA_AUDIO alone already
     * returns true.
     */
    fun hasPermission(): Boolean = requiredPermissions().any {
        context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    suspend fun scan(): List<MediaEntry> = withContext(Dispatchers.IO) {
        // Without permission the result is empty, so a refresh in LibraryRepository then clears
        // the device entries.
        if (!hasPermission()) return@withContext emptyList()
        query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaKind.AUDIO) +
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaKind.VIDEO)
    }

    private fun query(collection: Uri, kind: MediaKind): List<MediaEntry> {
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.ARTIST,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.RELATIVE_PATH,
        )
        // Only rows whose IS_PENDING is 0 are read, which leaves out items not yet published; a
        // null cursor yields an empty list.
        val cursor = context.contentResolver.query(
            collection, projection, "${MediaStore.MediaColumns.IS_PENDING} = ?", arrayOf("0"),
            "${MediaStore.MediaColumns.DATE_ADDED} DESC",
        ) ?: return emptyList()
        return cursor.use { c ->
            buildList {
                while (c.moveToNext()) {
                    // Column indexes follow the projection order: 0 _ID, 1 DISPLAY_NAME, 2 TITLE,
                    // 3 ARTIST, 4 DURATION, 5 DATE_ADDED, 6 SIZE, 7 RELATIVE_PATH.
                    val id = c.getLong(0)
                    val name = c.getString(1).orEmpty()
                    val recording = c.getString(7).orEmpty().startsWith(RecordingSink.RELATIVE_PATH)
                    // An id looks like "local:audio:42", so audio and video rows sharing a row id
                    // stay distinct. A blank TITLE falls back to the name without its last
                    // extension, so "song.mp3" gives "song" and a name with no dot stays whole.
                    // DATE_ADDED is in seconds and is multiplied by 1000. A blank or unknown
                    // ARTIST becomes the recording or device label.
                    add(
                        MediaEntry(
                            id = "local:${kind.name.lowercase()}:$id",
                            source = if (recording) SourceKind.RECORDING else SourceKind.LOCAL,
                            kind = kind,
                            title = c.getString(2)?.takeIf { it.isNotBlank() } ?: name.substringBeforeLast('.'),
                            subtitle = c.getString(3)?.takeIf { it.isNotBlank() && it != MediaStore.UNKNOWN_STRING }
                                ?: if (recording) "Enregistrement radio" else "Appareil",
                            uri = ContentUris.withAppendedId(collection, id).toString(),
                            durationMs = c.getLong(4),
                            addedAt = c.getLong(5) * 1000,
                            sizeBytes = c.getLong(6),
                        )
                    )
                }
            }
        }
    }

    companion object {
        /**
         * API 33 split storage reading into per-media permissions; earlier versions use the single
         * storage permission.
         */
        fun requiredPermissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)
            } else {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
    }
}
