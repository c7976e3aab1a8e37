/*
 * Serves MediaStore URIs from an in-memory SQLite table, while each row's content lives in a file
 * named after its row id under a fake-media directory. insert creates the row, fills _data and
 * makes an empty content file; callers then write through openFile, and query first copies each
 * file's length into _size so sizes reflect those writes. where builds the shared filter: an id
 * URI selects one row, a collection query adds is_pending = 0, and update and delete otherwise
 * reach every row matching the selection. add and files let tests seed published files and read
 * back what the app saved.
 */
package io.github.quademex.yichuan

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * The device's MediaStore for tests: one SQLite table of files under the "media" authority, each
 * row's bytes in a file of its own. Collection queries hide pending rows, as the real store does
 * for other apps' files.
 */
class FakeMediaStore : ContentProvider() {
    /**
     * In-memory database, so rows last only as long as this provider instance.
     */
    private lateinit var db: SQLiteDatabase
    /**
     * Holds one content file per row, named by the row id.
     */
    lateinit var dir: File

    override fun onCreate(): Boolean {
        // Next to the cache directory in the app's data directory, wiped and recreated so each
        // provider starts with no files, matching its empty table.
        dir = File(context!!.cacheDir.parentFile, "fake-media").apply { deleteRecursively(); mkdirs() }
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
                "relative_path TEXT, is_pending INTEGER DEFAULT 0, _size INTEGER DEFAULT 0, date_added INTEGER, " +
                "date_modified INTEGER, title TEXT, artist TEXT, album TEXT, duration INTEGER, _data TEXT)"
        )
        return true
    }

    fun file(id: Long) = File(dir, id.toString())

    /**
     * Item URIs end in the numeric row id; collection URIs have a non-numeric last segment and
     * give null.
     */
    private fun idOf(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Copied so the DATE_ADDED default does not change the caller's values; null values insert
        // a row with only the defaults.
        val v = ContentValues(values ?: ContentValues())
        // DATE_ADDED is in seconds, as MediaStore keeps it.
        if (!v.containsKey(MediaStore.MediaColumns.DATE_ADDED)) v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        val id = db.insert("files", null, v)
        // _data is built after the insert from the relative path and display name, e.g. Download/
        // and p.ncm give /storage/emulated/0/Download/p.ncm.
        val path = "/storage/emulated/0/" + (v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "") + v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        db.execSQL("UPDATE files SET _data = ? WHERE _id = ?", arrayOf(path, id))
        file(id).createNewFile()
        // Always returns a Downloads item URI whatever collection was passed in; the other methods
        // use only its id.
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
    }

    /** Adds a finished file with [bytes] under [relativePath], as another app or a past run left it. */
    fun add(relativePath: String, name: String, mime: String, bytes: ByteArray, addedAt: Long = System.currentTimeMillis() / 1000): Uri {
        // No IS_PENDING is set, so the row keeps its default 0 and shows in collection queries and
        // in files().
        val uri = insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.DATE_ADDED, addedAt)
        })
        // The bytes go straight to the row's file; query then reports their length as _size.
        file(idOf(uri)!!).writeBytes(bytes)
        return uri
    }

    /**
     * Example: an item URI with id 5 and selection title = ? gives _id = 5 AND (title = ?); a
     * collection query with no selection gives is_pending = 0; an update or delete on a collection
     * with no selection gives 1 and so matches every row. Item URIs skip the pending filter, so a
     * pending row stays reachable by its id.
     */
    private fun where(uri: Uri, selection: String?, forQuery: Boolean): String {
        val parts = listOfNotNull(
            idOf(uri)?.let { "_id = $it" } ?: if (forQuery) "is_pending = 0" else null,
            selection?.takeIf { it.isNotBlank() }?.let { "($it)" },
        )
        return parts.joinToString(" AND ").ifEmpty { "1" }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // Sizes are refreshed for every row before each query, because content is written through
        // file descriptors the table never sees.
        db.rawQuery("SELECT _id FROM files", null).use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                db.execSQL("UPDATE files SET _size = ? WHERE _id = ?", arrayOf(file(id).length(), id))
            }
        }
        // selectionArgs bind only to the caller's selection, since the built parts use no
        // placeholders.
        return db.query("files", projection, where(uri, selection, true), selectionArgs, null, null, sortOrder)
    }

    /**
     * Rows are chosen without the pending filter, so setting is_pending to 0 on a pending item
     * works through its URI.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        db.update("files", values, where(uri, selection, false), selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        // Files are removed first, with the same filter, while the rows that name them still
        // exist.
        db.query("files", arrayOf("_id"), where(uri, selection, false), selectionArgs, null, null, null).use { c ->
            while (c.moveToNext()) file(c.getLong(0)).delete()
        }
        return db.delete("files", where(uri, selection, false), selectionArgs)
    }

    /**
     * Needs an item URI: a collection URI has no id and fails the non-null assertion. The mode is
     * parsed the ParcelFileDescriptor way, so w or rw opens the row's file for writing.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(idOf(uri)!!), ParcelFileDescriptor.parseMode(mode))

    /**
     * Null for collection URIs and for ids with no row.
     */
    override fun getType(uri: Uri): String? =
        idOf(uri)?.let { id -> db.rawQuery("SELECT mime_type FROM files WHERE _id = ?", arrayOf(id.toString())).use { if (it.moveToFirst()) it.getString(0) else null } }

    /** The bytes of the published files in [relativePath], by display name. */
    fun files(relativePath: String): Map<String, ByteArray> =
        db.rawQuery("SELECT _id, _display_name FROM files WHERE relative_path = ? AND is_pending = 0", arrayOf(relativePath)).use { c ->
            buildMap { while (c.moveToNext()) put(c.getString(1), file(c.getLong(0)).readBytes()) }
        }
}
