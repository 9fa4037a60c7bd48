/*
 * Exposes the Android blocked-number provider to React Native JavaScript. It can list, count, add
 * and remove numbers, import and export them as JSON files, and open the system screens for
 * managing blocked numbers and for choosing the default dialer. Reads go through getNumbers or a
 * direct provider query. Each write first checks BlockedNumberContract.isBlocked and inserts only
 * numbers not yet blocked. Methods that open a system screen park their promise in
 * blockedNumberPromise, and the activity listener registered at construction resolves it when the
 * screen returns.
 */
package com.elvitra

import android.app.Activity
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.BlockedNumberContract
import android.telecom.TelecomManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class RNBlockedNumbersModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
  /**
   * Looked up once at construction; it supplies the current default dialer package and builds the
   * manage-blocked-numbers intent.
   */
  private val telInstance: TelecomManager =
    reactContext.getSystemService(TelecomManager::class.java)
  /**
   * Promise of the system screen currently awaited; launching a second screen before the first
   * returns replaces it, and the listener clears it after each result.
   */
  private var blockedNumberPromise: Promise? = null

  /**
   * Request codes passed to startActivityForResult so onActivityResult can tell which screen
   * answered.
   */
  companion object {
    private const val DEFAULT_DIALER_REQUEST = 123
    private const val MANAGE_NUMBERS_REQUEST = 456
  }

  private val activityEventListener =
    object: BaseActivityEventListener() {
      override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
      ) {
        // The manage screen resolves true whatever the user did, while the dialer request resolves
        // true only on RESULT_OK.
        if(blockedNumberPromise != null) {
          if(requestCode == MANAGE_NUMBERS_REQUEST) {
            blockedNumberPromise!!.resolve(true)
          } else if(requestCode == DEFAULT_DIALER_REQUEST) {
            val accept = (resultCode == Activity.RESULT_OK)
            blockedNumberPromise!!.resolve(accept)
          }
        }

        // Cleared after each result so a later result cannot resolve the same promise a second
        // time.
        blockedNumberPromise = null
      }
    }

  override fun getName(): String {
    // Name under which JavaScript finds this module among React Native's native modules.
    return "RNBlockedNumbers"
  }

  /**
   * Kotlin runs initializers in declaration order, so activityEventListener above is already built
   * when it is registered here.
   */
  init {
    reactContext.addActivityEventListener(activityEventListener)
  }

  /**
   * Copies each element as a string, keeping the JSON array's order and length.
   */
  private fun convertJsonToWritableArray(jsonArray: JSONArray): WritableArray {
    val writableArray: WritableArray = WritableNativeArray()
    for (i in 0 until jsonArray.length()) {
      writableArray.pushString(jsonArray.getString(i))
    }
    return writableArray
  }

  /**
   * Returns the original numbers of all provider rows in cursor order; an empty table gives an
   * empty array.
   */
  private fun getNumbers(): JSONArray {
    val cursor: Cursor? = reactApplicationContext.contentResolver.query(
      BlockedNumberContract.BlockedNumbers.CONTENT_URI,
      arrayOf(
        BlockedNumberContract.BlockedNumbers.COLUMN_ID,
        BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER,
        BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER,
      ),
      null,
      null,
      null)
    val numbers = JSONArray()
    // Index 1 is COLUMN_ORIGINAL_NUMBER by the projection order above, so the ID and E164 columns
    // are fetched but not read.
    while (cursor!!.moveToNext()) {
      numbers.put(
        cursor.getString(1)
      )
    }
    cursor.close()

    return numbers
  }

  @ReactMethod
  fun import_(filePath: String, response: Callback) {
    val resp: WritableMap = Arguments.createMap()
    val activity = currentActivity

    try {
      if (activity == null) throw Exception("Activity doesn't exist")

      // read json from file or content
      val uri = Uri.parse(filePath)
      // Anything without the content scheme is read straight from the file system via its path
      // part; for example, a bare path like /data/x.json parses with no scheme and that whole
      // path.
      val json = if (uri.scheme != "content") {
        JSONObject(File(uri.path.toString()).readText())
      } else {
        // If the resolver yields no stream, the chain produces the text null, which JSONObject
        // rejects, so this ends in the outer catch.
        JSONObject(
          reactApplicationContext.contentResolver.openInputStream(uri)
            ?.bufferedReader()
            ?.use { it.readText() }
            .toString()
        )
      }

      // Failures from here on concern the file's contents, so they set errorValidate true and
      // carry no error message, unlike read or parse failures caught by the outer catch.
      try {
        var added = 0
        if (!json.has("numbers")) throw Exception("numbers don't exist")

        val numbers = json.getJSONArray("numbers")
        val total = numbers.length()

        if(total == 0) throw Exception("empty numbers")

        // Already blocked numbers are skipped, so for numbers [a, b, c] where b is already
        // blocked, total is 3 and imported is 2.
        for(i in 0 until total) {
          val number = numbers.getString(i)
          if(!BlockedNumberContract.isBlocked(reactApplicationContext, number)) {
            val values = ContentValues().apply {
              put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number)
            }
            reactApplicationContext.contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values)
            ++added
          }
        }

        resp.putBoolean("success", true)
        resp.putBoolean("errorValidate", false)
        resp.putInt("total", total)
        resp.putInt("imported", added)
      } catch (e: Exception) {
        resp.putBoolean("success", false)
        resp.putBoolean("errorValidate", true)
      }

    } catch (e: Exception) {
      resp.putBoolean("success", false)
      resp.putBoolean("errorValidate", false)
      resp.putString("error", e.message)
    } finally {
      // Runs on every path, so the callback is invoked once whichever branch ran.
      response.invoke(resp)
    }
  }

  @ReactMethod
  fun export(fileName: String, response: Callback) {
    val resp: WritableMap = Arguments.createMap()
    val activity = currentActivity

    try {
      if (activity == null) throw Exception("Activity doesn't exist")

      val numbers = getNumbers()

      // An empty table writes no file and reports empty with success false.
      if (numbers.length() > 0) {
        // The file holds total and numbers; import_ reads back only the numbers key.
        val json = JSONObject()
        json.put("total", numbers.length())
        json.put("numbers", numbers)
        // Written under fileName in the app-specific external files directory, and that file's
        // path is returned as file.
        val file = File(activity.getExternalFilesDir(null), fileName)
        file.writeText(json.toString())

        resp.putBoolean("success", true)
        resp.putString("file", file.path)
      } else {
        resp.putBoolean("success", false)
        resp.putBoolean("empty", true)
      }
    } catch (e: Exception) {
      resp.putBoolean("success", false)
      resp.putString("error", e.message)
    } finally {
      response.invoke(resp)
    }
  }

  @ReactMethod
  fun list(promise: Promise) {
    try {
      val numbers = getNumbers()
      val writableArray: WritableArray = convertJsonToWritableArray(numbers)

      val list: WritableMap = Arguments.createMap()
      // total is the length of the returned array, so it matches what getNumbers read.
      list.putInt("total", writableArray.size())
      list.putArray("numbers", writableArray)
      promise.resolve(list)
    } catch (e: Exception) {
      promise.reject("ERROR", e.message)
    }
  }

  @ReactMethod
  fun isDefaultDialer(promise: Promise) {
    val packageName = reactApplicationContext.packageName
    // Plain comparison of this app's package with the current default dialer; no prompt is shown.
    promise.resolve(packageName == telInstance.defaultDialerPackage)
  }

  @ReactMethod
  fun permissionDefaultDialer(promise: Promise) {
    val activity = currentActivity
    val packageName: String = reactApplicationContext.packageName

    // Already the default dialer, so no screen is opened and blockedNumberPromise is left
    // untouched.
    if(packageName == telInstance.defaultDialerPackage) {
      promise.resolve(true)
      return
    }

    try {
      if (activity == null) throw Exception("Activity doesn't exist")

      val intent: Intent
      // From Android Q the dialer is a role. If the role is unavailable, this resolves false, and
      // if it is already held, true, without showing a prompt.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val roleManager: RoleManager = activity.getSystemService(RoleManager::class.java)
        if (!roleManager.isRoleAvailable(RoleManager.ROLE_DIALER) || roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
          promise.resolve(roleManager.isRoleHeld(RoleManager.ROLE_DIALER))
          return
        }

        intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER)
      } else {
        intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
        intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, packageName)
      }

      // Stored before launching so onActivityResult can resolve it; if the launch throws, the
      // catch rejects and clears it instead.
      blockedNumberPromise = promise
      activity.startActivityForResult(intent, DEFAULT_DIALER_REQUEST)
    } catch (e: Exception) {
      promise.reject("ERROR", e.message)
      blockedNumberPromise = null
    }
  }

  @ReactMethod
  fun manage(promise: Promise) {
    val activity = currentActivity
    try {
      if (activity == null) throw Exception("Activity doesn't exist")
      blockedNumberPromise = promise
      // The result code is ignored for this request; the listener resolves true once the screen
      // closes.
      activity.startActivityForResult(telInstance.createManageBlockedNumbersIntent(), MANAGE_NUMBERS_REQUEST)
    } catch (e: Exception) {
      promise.reject("ERROR", e.message)
      blockedNumberPromise = null
    }
  }

  @ReactMethod
  fun bulkInsert(numbers: ReadableArray, response: Callback) {
    val result: WritableMap = Arguments.createMap()

    try {
      // total counts every entry, while imported counts only the entries that were not already
      // blocked.
      val total = numbers.size()
      var added = 0

      for(i in 0 until total) {
        val number = numbers.getString(i)
        if(!BlockedNumberContract.isBlocked(reactApplicationContext, number)) {
          val values = ContentValues().apply {
            put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number)
          }

          reactApplicationContext.contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values)
          ++added
        }
      }

      result.putBoolean("success", true)
      result.putInt("total", total)
      result.putInt("imported", added)
    } catch (e: Exception) {
      result.putBoolean("success", false)
      result.putString("error", e.message)
    } finally {
      response.invoke(result)
    }
  }

  @ReactMethod
  fun insert(number: String, response: Callback) {
    val result: WritableMap = Arguments.createMap()

    try {
      // An already blocked number gives success false with no error key, which sets it apart from
      // a thrown failure.
      if(!BlockedNumberContract.isBlocked(reactApplicationContext, number)) {
        val values = ContentValues().apply {
          put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number)
        }

        reactApplicationContext.contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values)

        result.putBoolean("success", true)
      } else {
        result.putBoolean("success", false)
      }
    } catch (e: Exception) {
      result.putBoolean("success", false)
      result.putString("error", e.message)
    } finally {
      response.invoke(result)
    }
  }

  @ReactMethod
  fun delete(number: String, response: Callback) {
    val result: WritableMap = Arguments.createMap()

    try {
      val values = ContentValues().apply {
        put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number)
      }

      // The row URI to remove comes from inserting the number into the same table; a null URI
      // throws at the non-null assertion and reports failure.
      val rowUri: Uri = reactApplicationContext.contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values)!!
      reactApplicationContext.contentResolver.delete(rowUri, null, null)
      result.putBoolean("success", true)
    } catch (e: Exception) {
      result.putBoolean("success", false)
      result.putString("error", e.message)
    } finally {
      response.invoke(result)
    }
  }

  @ReactMethod
  fun total(promise: Promise) {
    try {
      val cursor: Cursor? = reactApplicationContext.contentResolver.query(
        BlockedNumberContract.BlockedNumbers.CONTENT_URI,
        arrayOf(
          BlockedNumberContract.BlockedNumbers.COLUMN_ID,
          BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER,
          BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER,
        ),
        null,
        null,
        null)

      // Only the row count is needed, and the cursor is closed before the promise resolves.
      val total = cursor!!.count
      cursor.close()
      val resTotal: WritableMap = Arguments.createMap()
      resTotal.putInt("total", total)
      promise.resolve(resTotal)
    } catch (e: Exception) {
      promise.reject("ERROR", e.message)
    }
  }
}
