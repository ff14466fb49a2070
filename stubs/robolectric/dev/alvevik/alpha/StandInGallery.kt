// STAND-IN for the device's gallery (MediaStore's provider, absent under Robolectric): the photos and
// videos a test puts there, listed and opened as MediaStore's own rows. TestAlvevikApplication installs it.
package dev.alvevik.alpha

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * Rows live in a companion list shared by all instances; IDs count from 1 by list length, so after
 * clear they repeat.
 */
class StandInGallery : ContentProvider() {
    private class Item(val uri: Uri, val file: File, val type: String, val added: Long)

    companion object {
        private val items = mutableListOf<Item>()

        fun clear() = items.clear()

        /** Adds [file] as the newest photo (or video, by [type]) and returns its content URI. */
        fun add(file: File, type: String): Uri {
            val collection = if (type.startsWith("video/")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            return ContentUris.withAppendedId(collection, items.size + 1L).also { items += Item(it, file, type, System.currentTimeMillis() / 1000) }
        }
    }

    override fun onCreate() = true

    /**
     * Unlike MediaStore, this ignores selection, args and order, and matching rows come newest
     * first.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)).apply {
            items.filter { it.uri.toString().startsWith(uri.toString()) }.sortedByDescending { it.added }.forEach { item ->
                addRow(columnNames.map { column ->
                    when (column) {
                        MediaStore.MediaColumns._ID -> ContentUris.parseId(item.uri)
                        MediaStore.MediaColumns.DATE_ADDED -> item.added
                        MediaStore.MediaColumns.DISPLAY_NAME -> item.file.name
                        MediaStore.MediaColumns.SIZE -> item.file.length()
                        else -> null
                    }
                })
            }
        }

    override fun getType(uri: Uri) = items.firstOrNull { it.uri == uri }?.type

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(items.first { it.uri == uri }.file, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
