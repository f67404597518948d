/*
 * Stand-in for the device's MediaStore (the `media` content provider), which Robolectric lacks.
 * It keeps the audio and video collections in an in-memory SQLite database and their files in the
 * app's cache, with the columns and calls the app uses: query, insert, update (publishing a pending
 * file records its size, as the real store's scan does), delete and openFile.
 * Registered by the tests and the start with Robolectric.setupContentProvider(MediaStoreStub::class.java, "media").
 */
package fr.welvanix.noxely.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * The volume segment of a URI is never read, so external, internal and any other volume name all
 * reach the same two tables, whereas MediaStore keeps each volume's rows apart.
 */
class MediaStoreStub : ContentProvider() {

    private lateinit var db: SQLiteDatabase
    private val dir by lazy { File(context!!.cacheDir, "media-store").apply { mkdirs() } }

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                // Only these columns exist, so a projection, selection or value that names any
                // other MediaStore column (album, for one) fails here with an SQLite error,
                // whereas the real store accepts it.
                for (table in TABLES) db.execSQL(
                    "CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, title TEXT, " +
                        "artist TEXT, duration INTEGER DEFAULT 0, date_added INTEGER, _size INTEGER DEFAULT 0, " +
                        "mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, _data TEXT)"
                )
            }
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase
        return true
    }

    /** content://media/<volume>/<audio|video>/media[/<id>] */
    private fun table(uri: Uri): String =
        uri.pathSegments.getOrNull(1)?.takeIf { it in TABLES } ?: throw IllegalArgumentException("Unknown URI $uri")

    private fun id(uri: Uri): Long? = uri.pathSegments.getOrNull(3)?.toLongOrNull()

    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = id(uri) ?: return selection to args
        val clause = if (selection.isNullOrBlank()) "_id = ?" else "($selection) AND _id = ?"
        return clause to ((args ?: emptyArray()) + id.toString())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.query(table(uri), projection, clause, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        if (!row.containsKey("date_added")) row.put("date_added", System.currentTimeMillis() / 1000)
        val id = db.insertOrThrow(table(uri), null, row)
        val file = File(dir, "${table(uri)}-$id")
        db.update(table(uri), ContentValues().apply { put("_data", file.path) }, "_id = ?", arrayOf(id.toString()))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val row = ContentValues(values ?: ContentValues())
        val (clause, args) = where(uri, selection, selectionArgs)
        if (row.getAsInteger("is_pending") == 0) fileOf(uri)?.let { row.put("_size", it.length()) }
        return db.update(table(uri), row, clause, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        db.query(table(uri), arrayOf("_data"), clause, args, null, null, null).use { c ->
            while (c.moveToNext()) c.getString(0)?.let { File(it).delete() }
        }
        return db.delete(table(uri), clause, args)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun fileOf(uri: Uri): File? =
        db.query(table(uri), arrayOf("_data"), "_id = ?", arrayOf(id(uri).toString()), null, null, null).use { c ->
            if (c.moveToFirst()) c.getString(0)?.let(::File) else null
        }

    /**
     * Every URI gives a null type here, whereas MediaStore answers the MIME type of the collection
     * or of the item.
     */
    override fun getType(uri: Uri): String? = null

    private companion object {
        val TABLES = listOf("audio", "video")
    }
}
