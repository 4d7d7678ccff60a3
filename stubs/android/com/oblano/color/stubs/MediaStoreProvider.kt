// Stand-in for the device's MediaStore provider (authority "media"), which the Robolectric host
// lacks. Image rows live in an SQLite table with the MediaStore columns the app reads and writes;
// each row's bytes live in a file under the app's cache. Pending rows are hidden unless the query
// uri carries MediaStore.setIncludePending's parameter. The launcher and the tests register it
// with Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY).
package com.oblano.color.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val files by lazy { File(context!!.cacheDir, "media-store").apply { mkdirs() } }

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = db.execSQL(
                "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, " +
                    "mime_type TEXT, relative_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0, " +
                    "owner_package_name TEXT, date_added INTEGER, _data TEXT)"
            )
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase
        return true
    }

    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String, Array<String>> {
        val clauses = mutableListOf<String>()
        val values = mutableListOf<String>()
        if (uri.pathSegments.lastOrNull()?.toLongOrNull() != null) {
            clauses += "_id = ?"; values += ContentUris.parseId(uri).toString()
        }
        if (uri.getQueryParameter("includePending") != "1") clauses += "is_pending = 0"
        if (!selection.isNullOrBlank()) {
            clauses += "($selection)"; args?.let { values += it }
        }
        return clauses.joinToString(" AND ") to values.toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.query("images", projection, clause.ifBlank { null }, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues()).apply {
            put("owner_package_name", context!!.packageName)
            if (!containsKey("date_added")) put("date_added", System.currentTimeMillis() / 1000)
        }
        val id = db.insertOrThrow("images", null, row)
        val file = File(files, "$id")
        db.execSQL("UPDATE images SET _data = ? WHERE _id = ?", arrayOf(file.absolutePath, id))
        // Every insert gets an id under MediaStore.Images.Media.EXTERNAL_CONTENT_URI whatever uri
        // was passed, whereas the real provider returns the id under the collection inserted into.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, args) = where(uri.buildUpon().appendQueryParameter("includePending", "1").build(), selection, selectionArgs)
        return db.update("images", values, clause.ifBlank { null }, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, args) = where(uri.buildUpon().appendQueryParameter("includePending", "1").build(), selection, selectionArgs)
        val ids = db.query("images", arrayOf("_id"), clause.ifBlank { null }, args, null, null, null).use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0)) }
        }
        ids.forEach { File(files, "$it").delete() }
        return db.delete("images", clause.ifBlank { null }, args)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = uri.pathSegments.lastOrNull()?.toLongOrNull() ?: throw FileNotFoundException(uri.toString())
        val file = File(files, "$id")
        if (mode == "r" && !file.exists()) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * getType gives null for every uri here, whereas the real MediaStore provider reports the
     * item's MIME type.
     */
    override fun getType(uri: Uri): String? = null
}
