// Stand-in for the device's MediaStore images provider (authority "media"), which Robolectric
// doesn't have: rows in an in-memory SQLite table (display name, MIME type, relative path,
// is_pending, owner package), each row's bytes in a file under the app's cache. Pending rows are
// hidden from queries unless the uri asks for them (MediaStore.setIncludePending).
// Install it with MediaStoreStub.install() before the app touches the gallery.
package com.oblano.color.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

class MediaStoreStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, " +
                "mime_type TEXT, relative_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0, " +
                "owner_package_name TEXT, date_added INTEGER)",
        )
        return true
    }

    private fun file(id: Long) = File(context!!.cacheDir, "media-stub/$id").apply { parentFile?.mkdirs() }

    /** The row id of an item uri, or null for the table uri. */
    private fun idOf(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    /** Selection narrowed to the uri's row and, unless asked for, to published rows. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?, pendingToo: Boolean): Pair<String?, Array<String>?> {
        val parts = listOfNotNull(
            selection?.let { "($it)" },
            idOf(uri)?.let { "_id = $it" },
            if (pendingToo || uri.getQueryParameter("includePending") == "1") null else "is_pending = 0",
        )
        return parts.joinToString(" AND ").ifEmpty { null } to args
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues()).apply {
            put("owner_package_name", context!!.packageName)
            put("date_added", System.currentTimeMillis() / 1000)
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insertOrThrow("images", null, row))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val (sel, selArgs) = where(uri, selection, args, pendingToo = false)
        return db.query("images", projection, sel, selArgs, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (sel, selArgs) = where(uri, selection, args, pendingToo = true)
        return db.update("images", values, sel, selArgs)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (sel, selArgs) = where(uri, selection, args, pendingToo = true)
        val ids = db.query("images", arrayOf("_id"), sel, selArgs, null, null, null).use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0)) }
        }
        ids.forEach { file(it).delete() }
        return db.delete("images", sel, selArgs)
    }

    override fun getType(uri: Uri): String? = idOf(uri)?.let { id ->
        db.query("images", arrayOf("mime_type"), "_id = $id", null, null, null, null).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = idOf(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        fun install(): MediaStoreStub = Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
    }
}
