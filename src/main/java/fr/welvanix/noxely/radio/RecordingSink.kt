package fr.welvanix.noxely.radio

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import fr.welvanix.noxely.model.MediaEntry
import java.io.File
import java.io.OutputStream

/**
 * Récepteur d'enregistrement avec deux stratégies :
 *  - Android 10+ : on écrit dans la MediaStore -> la piste atterrit dans la lib de
 *    musique du téléphone (Music/Noxely). Elle reste marquée IS_PENDING jusqu'à
 *    l'appel de finish().
 *  - Sinon : fichier privé dans le dossier "recordings" de l'application.
 */
class RecordingSink(
    private val context: Context,
    private val fileName: String,
    private val mimeType: String
) {
    /**
     * RELATIVE_PATH and IS_PENDING need Android 10 (Q), so older devices write to a private file
     * instead.
     */
    private val useMediaStore: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    private var uri: Uri? = null

    fun open(): OutputStream =
        if (useMediaStore) openMediaStore() else openPrivateFile()

    private fun openMediaStore(): OutputStream {
        val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Audio.Media.MIME_TYPE, mimeType)
            put(MediaStore.Audio.Media.RELATIVE_PATH, RELATIVE_PATH)
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        val created = context.contentResolver.insert(collection, values)
            ?: error("Impossible de créer le fichier dans la bibliothèque système")
        // The uri is kept before the stream opens, so a failed openOutputStream still leaves a row
        // that abort() can delete.
        uri = created
        return context.contentResolver.openOutputStream(created)
            ?: error("Impossible d'écrire dans la bibliothèque système")
    }

    private fun openPrivateFile(): OutputStream {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "recordings")
        dir.mkdirs()
        val file = File(dir, fileName)
        privateFile = file
        return file.outputStream()
    }

    private var privateFile: File? = null

    /**
     * Finalise l'enregistrement (renomme proprement, rend le fichier visible) ou
     * l'abandonne s'il est trop court pour valoir quelque chose.
     * @return l'URI résultante et sa taille en octets, ou null si l'enregistrement a été annulé.
     */
    fun finish(title: String, durationMs: Long): Pair<String, Long>? {
        val created = uri
        if (created != null) {
            // MediaStore : on vérifie la taille puis on rend le fichier visible.
            val size = sizeOfUri(created)
            // Anything under 16 KiB (16384 bytes) is deleted from the store and null is returned,
            // so a near-empty capture never shows up in the library.
            if (size < MIN_USEFUL_BYTES) {
                abort()
                return null
            }
            // With no dot in fileName the extension falls back to "mp3"; the display name is
            // rebuilt from the title, so the name passed to open() only lends its extension.
            val ext = fileName.substringAfterLast('.', "mp3")
            // Clearing IS_PENDING here is what makes the track visible to other apps; until then
            // it stays hidden.
            context.contentResolver.update(
                created,
                ContentValues().apply {
                    put(MediaStore.Audio.Media.IS_PENDING, 0)
                    put(MediaStore.Audio.Media.DISPLAY_NAME, "${title.asFileName()}.$ext")
                    if (durationMs > 0) put(MediaStore.Audio.Media.DURATION, durationMs)
                },
                null, null
            )
            return created.toString() to size
        }

        // Null here means open() was never called or abort() already ran.
        val file = privateFile ?: return null
        if (file.length() < MIN_USEFUL_BYTES) {
            file.delete()
            return null
        }
        return file.toURI().toString() to file.length()
    }

    /** Supprime l'enregistrement en cours, quel que soit son support. */
    fun abort() {
        uri?.let { context.contentResolver.delete(it, null, null) }
        privateFile?.delete()
        uri = null
        privateFile = null
    }

    /**
     * Keeps letters, digits, space, dot, underscore and dash, caps the result at 80 characters,
     * and falls back to "enregistrement" when nothing is left.
     */
    private fun String.asFileName(): String =
        replace(Regex("[^\\p{L}\\p{N} ._-]"), "").trim().take(80)
            .ifBlank { "enregistrement" }

    /**
     * Returns 0 when no descriptor can be opened, which finish() then treats as too short.
     */
    private fun sizeOfUri(target: Uri): Long =
        context.contentResolver.openFileDescriptor(target, "r")?.use { it.statSize } ?: 0L

    companion object {
        const val RELATIVE_PATH = "Music/Noxely"

        /** Taille minimale en deçà de laquelle l'enregistrement est supprimé. */
        private const val MIN_USEFUL_BYTES = 16 * 1024L

        /** Supprime un enregistrement de la bibliothèque, quelle que soit son origine. */
        fun delete(context: Context, entry: MediaEntry): Boolean =
            runCatching {
                // Entries hold either a content URI from the MediaStore or a file URI from the
                // private folder; any failure yields false.
                val uri = Uri.parse(entry.uri)
                when (uri.scheme) {
                    "content" -> context.contentResolver.delete(uri, null, null) > 0
                    "file" -> File(uri.path!!).delete()
                    else -> false
                }
            }.getOrDefault(false)
    }
}
