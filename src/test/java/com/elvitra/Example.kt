// The start: plays the React Native host under Robolectric. It registers the package, resumes an
// activity, calls every method as JavaScript would and prints what its callback or promise got.
// mvn -q test -Dtest=Example [-Dnumbers=+15550100,+15550101] [-Dimport=FILE]
package com.elvitra

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.provider.BlockedNumberContract
import android.telecom.TelecomManager
import blockednumber.BlockedNumberProvider
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs every bridge method once in a fixed order, so each printed answer reflects the state that
 * earlier calls left. The in-memory provider is registered before the module is created, and the
 * activity is resumed on the context so that calls needing an activity find one. Unless -Dimport
 * names another file, export's reported file becomes the import source. The dialer role and the
 * manage intent are set on the shadows just before the calls that launch a screen. Each of those
 * calls is followed by answerScreen, which passes the result back through the context's listeners.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  /**
   * single() throws if the module calls back with zero or several arguments, so a change in the
   * answer's shape stops the run.
   */
  private fun callback(call: String) = Callback { args -> println("$call -> ${args.single()}") }

  /**
   * Both outcomes print, so a promise that answers twice shows two lines.
   */
  private fun promise(call: String) = object : Promise {
    override fun resolve(value: Any?) = println("$call -> $value")

    override fun reject(code: String, message: String?) = println("$call -> rejected $code: $message")
  }

  @Test
  fun run() {
    Robolectric.setupContentProvider(BlockedNumberProvider::class.java, BlockedNumberContract.AUTHORITY)
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val module = RNBlockedNumbersPackage().createNativeModules(context).single() as RNBlockedNumbersModule
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    context.onHostResume(activity)
    // The system answers the screen that the module launched, as React Native hands it on.
    fun answerScreen() {
      // This takes the next launched intent from the shadow's queue; if the module started nothing
      // it is null and this line throws.
      val started = shadowOf(activity).nextStartedActivityForResult
      println("  screen ${started.intent.action}, request ${started.requestCode}: RESULT_OK")
      context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, null)
    }

    // The first number in this list is the one deleted later.
    val numbers = System.getProperty("numbers", "+15550100,+15550101,+15550102").split(",")
    numbers.forEach { module.insert(it, callback("insert($it)")) }
    // bulkInsert gets numbers that were already inserted one by one, so its imported count shows
    // how it treats numbers already blocked.
    module.bulkInsert(WritableNativeArray().apply { numbers.forEach(::pushString) }, callback("bulkInsert$numbers"))
    module.list(promise("list"))
    module.total(promise("total"))
    // If the callback has no file key, this stays null, and toString then passes the text "null"
    // as the import path.
    var exported: String? = null
    module.export("blocked-numbers.json", Callback { args ->
      exported = (args.single() as Map<*, *>)["file"] as String?
      println("export(blocked-numbers.json) -> ${args.single()}")
    })
    val importFile = System.getProperty("import") ?: exported.toString()
    module.import_(importFile, callback("import_($importFile)"))
    module.delete(numbers[0], callback("delete(${numbers[0]})"))
    module.list(promise("list"))
    module.isDefaultDialer(promise("isDefaultDialer"))
    // Without an available dialer role, the test expects permissionDefaultDialer to resolve false
    // without a screen, which would leave answerScreen nothing to answer.
    shadowOf(activity.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_DIALER)
    module.permissionDefaultDialer(promise("permissionDefaultDialer"))
    answerScreen()
    shadowOf(activity.getSystemService(TelecomManager::class.java))
      .setManageBlockNumbersIntent(Intent("android.telecom.action.MANAGE_BLOCKED_NUMBERS"))
    module.manage(promise("manage"))
    answerScreen()
  }
}
