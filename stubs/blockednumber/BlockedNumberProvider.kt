// Stand-in for Android's system blocked-number provider (authority BlockedNumberContract.AUTHORITY),
// which Robolectric lacks. It keeps the blocked numbers in memory, each row an id and the number as
// entered; register it with Robolectric.setupContentProvider.
package blockednumber

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.BlockedNumberContract.BlockedNumbers

class BlockedNumberProvider : ContentProvider() {
  private val rows = LinkedHashMap<Long, String>()
  private var lastId = 0L

  override fun onCreate() = true

  override fun query(
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    sortOrder: String?
  ): Cursor {
    val cursor = MatrixCursor(projection)
    rows.forEach { (id, number) ->
      cursor.addRow(projection!!.map {
        when (it) {
          BlockedNumbers.COLUMN_ID -> id
          BlockedNumbers.COLUMN_ORIGINAL_NUMBER -> number
          else -> null
        }
      })
    }
    return cursor
  }

  // A number already held answers the Uri of its row.
  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val number = values!!.getAsString(BlockedNumbers.COLUMN_ORIGINAL_NUMBER)
    val id = rows.entries.firstOrNull { it.value == number }?.key ?: ++lastId
    rows[id] = number
    return ContentUris.withAppendedId(BlockedNumbers.CONTENT_URI, id)
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
    if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
    if (method == "is_blocked") Bundle().apply { putBoolean("blocked", arg in rows.values) } else null

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

  override fun getType(uri: Uri): String? = null
}
