/*
 * Checks the module through the same bridge calls JavaScript uses, reading each answer as the one
 * map a callback got or the list of values a promise got. setUp registers a new provider and
 * resumes a new activity before each test, so numbers never carry over between tests. Calls that
 * launch a system screen leave their promise waiting until answerScreen checks the request code
 * and feeds a result back through the context's listeners. For that reason, checks on those
 * promises come after answerScreen.
 */
package com.elvitra

import android.app.Activity
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.BlockedNumberContract
import android.telecom.TelecomManager
import blockednumber.BlockedNumberProvider
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeArray
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RNBlockedNumbersTest {
  /**
   * These are rebuilt in setUp; tests that need no activity clear it with onHostResume(null).
   */
  private lateinit var context: ReactApplicationContext
  private lateinit var module: RNBlockedNumbersModule
  private lateinit var activity: Activity

  @Before
  fun setUp() {
    Robolectric.setupContentProvider(BlockedNumberProvider::class.java, BlockedNumberContract.AUTHORITY)
    context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    module = RNBlockedNumbersPackage().createNativeModules(context).single() as RNBlockedNumbersModule
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    context.onHostResume(activity)
  }

  /** What the callback got: the one map that the module answers with. */
  private fun callback(method: (Callback) -> Unit): Map<*, *> {
    val got = mutableListOf<Any?>()
    method(Callback { args -> got.addAll(args) })
    // This fails the test if the module calls back zero or several times, passes several
    // arguments, or passes something other than a map.
    return got.single() as Map<*, *>
  }

  /** Everything the promise got: resolved values, and rejections as "code: message". */
  private fun promise(method: (Promise) -> Unit): List<Any?> {
    // This does not use single(): a promise waiting on a screen stays empty until answerScreen, so
    // a test holds this list and checks it afterwards.
    val got = mutableListOf<Any?>()
    method(object : Promise {
      override fun resolve(value: Any?) { got += value }
      // Rejections are kept as text so one list compares both outcomes, e.g. "ERROR: Activity
      // doesn't exist".
      override fun reject(code: String, message: String?) { got += "$code: $message" }
    })
    return got
  }

  /**
   * list resolves one map, and the tests compare its text whole, so the numbers must come back in
   * insertion order.
   */
  private fun numbers() = promise(module::list).single().toString()

  /**
   * Every call writes the same name in the cache dir, overwriting the previous file, and returns
   * its path.
   */
  private fun file(text: String) = File(context.cacheDir, "in.json").apply { writeText(text) }.path

  /** The system answers the screen that the module launched with its request code. */
  private fun answerScreen(requestCode: Int, resultCode: Int) {
    // This also takes the launched intent off the queue, so a later null check sees only newer
    // launches.
    assertEquals(requestCode, shadowOf(activity).nextStartedActivityForResult.requestCode)
    context.onActivityResult(activity, requestCode, resultCode, null)
  }

  @Test
  fun packageRegistersOneModuleAndNoViews() {
    val modules = RNBlockedNumbersPackage().createNativeModules(context)
    assertEquals(listOf("RNBlockedNumbers"), modules.map { it.getName() })
    assertEquals(0, RNBlockedNumbersPackage().createViewManagers(context).size)
  }

  @Test
  fun insertBlocksANumberOnce() {
    assertEquals(mapOf("success" to true), callback { module.insert("+15550100", it) })
    // The provider would accept the repeat and return the existing row, but the module answers
    // false for a number that is already blocked.
    assertEquals(mapOf("success" to false), callback { module.insert("+15550100", it) })
    assertEquals("{total=1, numbers=[+15550100]}", numbers())
  }

  @Test
  fun bulkInsertCountsOnlyNewNumbersAsImported() {
    callback { module.insert("+15550100", it) }
    val list = WritableNativeArray().apply { listOf("+15550100", "+15550101", "+15550102").forEach(::pushString) }
    // total counts all three listed numbers, while imported counts only the two that were not
    // blocked before.
    assertEquals(mapOf("success" to true, "total" to 3, "imported" to 2), callback { module.bulkInsert(list, it) })
    assertEquals("{total=3, numbers=[+15550100, +15550101, +15550102]}", numbers())
  }

  @Test
  fun deleteUnblocksANumber() {
    callback { module.insert("+15550100", it) }
    callback { module.insert("+15550101", it) }
    assertEquals(mapOf("success" to true), callback { module.delete("+15550100", it) })
    assertEquals("{total=1, numbers=[+15550101]}", numbers())
  }

  @Test
  fun listGivesTheNumbersAsEntered() {
    // The number comes back exactly as entered, with no normalizing.
    callback { module.insert("(555) 010-0", it) }
    assertEquals("{total=1, numbers=[(555) 010-0]}", numbers())
  }

  @Test
  fun totalCountsEveryRowOfTheProvider() {
    callback { module.insert("+15550100", it) }
    // This row goes straight into the provider, not through the module, and total still counts it.
    val row = ContentValues().apply { put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, "+15550101") }
    context.contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, row)
    assertEquals(listOf(mapOf("total" to 2)), promise(module::total))
  }

  @Test
  fun exportWritesTheNumbersToAFile() {
    callback { module.insert("+15550100", it) }
    val answer = callback { module.export("out.json", it) }
    // The file name is resolved against the activity's external files dir, which is why export
    // needs an activity.
    assertEquals(File(activity.getExternalFilesDir(null), "out.json").path, answer["file"])
    assertEquals("""{"total":1,"numbers":["+15550100"]}""", File(answer["file"] as String).readText())
  }

  @Test
  fun importBlocksTheNumbersOfAFile() {
    callback { module.insert("+15550100", it) }
    val answer = callback { module.import_(file("""{"numbers":["+15550100","+15550101"]}"""), it) }
    // total counts the file's two numbers, and imported counts 1 because +15550100 was already
    // blocked.
    assertEquals(mapOf("success" to true, "errorValidate" to false, "total" to 2, "imported" to 1), answer)
    assertEquals("{total=2, numbers=[+15550100, +15550101]}", numbers())
  }

  @Test
  fun importReadsAContentUriAndValidatesTheFile() {
    val uri = Uri.parse("content://files/blocked.json")
    shadowOf(context.contentResolver).registerInputStream(uri, """{"numbers":["+15550100"]}""".byteInputStream())
    assertEquals(1, callback { module.import_(uri.toString(), it) }["imported"])
    for (text in listOf("{}", """{"numbers":[]}""")) {
      // A missing or empty numbers array is a validation failure, with no error text.
      assertEquals(mapOf("success" to false, "errorValidate" to true), callback { module.import_(file(text), it) })
    }
    // A top-level array is not a validation failure; the answer carries a non-empty error text
    // instead.
    val noObject = callback { module.import_(file("[]"), it) }
    assertEquals(false, noObject["errorValidate"])
    assertEquals(true, (noObject["error"] as String).isNotEmpty())
  }

  @Test
  fun exportWithNoNumbersWritesNoFile() {
    assertEquals(mapOf("success" to false, "empty" to true), callback { module.export("out.json", it) })
    assertFalse(File(activity.getExternalFilesDir(null), "out.json").exists())
  }

  @Test
  fun callsThatNeedAnActivityFailWithoutOne() {
    // Clearing the activity makes every call that needs one answer with the same error text.
    context.onHostResume(null)
    val error = "Activity doesn't exist"
    assertEquals(mapOf("success" to false, "error" to error), callback { module.export("out.json", it) })
    assertEquals(
      mapOf("success" to false, "errorValidate" to false, "error" to error),
      callback { module.import_(file("""{"numbers":["+15550100"]}"""), it) })
    assertEquals(listOf("ERROR: $error"), promise(module::permissionDefaultDialer))
    assertEquals(listOf("ERROR: $error"), promise(module::manage))
  }

  @Test
  fun isDefaultDialerComparesThePackage() {
    assertEquals(listOf(false), promise(module::isDefaultDialer))
    shadowOf(context.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(context.packageName)
    assertEquals(listOf(true), promise(module::isDefaultDialer))
  }

  @Test
  fun permissionDefaultDialerRequestsTheRole() {
    shadowOf(activity.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_DIALER)
    val got = promise(module::permissionDefaultDialer)
    // The promise waits with no answer while the role screen is open.
    assertEquals(listOf<Any?>(), got)
    answerScreen(123, Activity.RESULT_OK)
    assertEquals(listOf(true), got)
  }

  @Test
  fun permissionDefaultDialerShortcutsAndRefusal() {
    // With no dialer role available, the promise answers false at once and no screen starts.
    assertEquals(listOf(false), promise(module::permissionDefaultDialer))
    assertNull(shadowOf(activity).nextStartedActivityForResult)
    shadowOf(activity.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_DIALER)
    val refused = promise(module::permissionDefaultDialer)
    answerScreen(123, Activity.RESULT_CANCELED)
    // A cancelled role screen resolves false.
    assertEquals(listOf(false), refused)
    shadowOf(context.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(context.packageName)
    // If the app is already the default dialer, the promise answers true without launching a
    // screen.
    assertEquals(listOf(true), promise(module::permissionDefaultDialer))
    assertNull(shadowOf(activity).nextStartedActivityForResult)
  }

  @Test
  fun manageShowsTheBlockedNumbersScreen() {
    shadowOf(context.getSystemService(TelecomManager::class.java)).setManageBlockNumbersIntent(Intent("manage"))
    val got = promise(module::manage)
    answerScreen(456, Activity.RESULT_CANCELED)
    // The manage screen uses request code 456, and the promise resolves true even when that screen
    // is cancelled.
    assertEquals(listOf(true), got)
  }
}
