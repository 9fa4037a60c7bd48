// Stand-in for the classes of React Native's bridge (react-android is not served here) that the
// module uses, plus the two calls with which the host drives a module: onHostResume and
// onActivityResult. Maps and arrays keep their values in Kotlin collections, so a caller can read
// what the module put in them.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String
}

fun interface Callback {
  fun invoke(vararg args: Any?)
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)
}

open class BaseActivityEventListener {
  open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}

class ReactApplicationContext(context: Context) : ContextWrapper(context) {
  private val activityEventListeners = mutableListOf<BaseActivityEventListener>()
  var currentActivity: Activity? = null
    private set

  fun addActivityEventListener(listener: BaseActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun onHostResume(activity: Activity?) {
    currentActivity = activity
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) :
  NativeModule {
  protected val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity
}

interface ReadableArray {
  fun size(): Int

  fun getString(index: Int): String
}

interface WritableArray : ReadableArray {
  fun pushString(value: String?)
}

class WritableNativeArray : WritableArray {
  val values = mutableListOf<String?>()

  override fun size(): Int = values.size

  override fun getString(index: Int): String = values[index]!!

  override fun pushString(value: String?) {
    values.add(value)
  }

  override fun toString() = values.toString()
}

class WritableMap : HashMap<String, Any?>() {
  fun putBoolean(key: String, value: Boolean) = put(key, value)

  fun putInt(key: String, value: Int) = put(key, value)

  fun putString(key: String, value: String?) = put(key, value)

  fun putArray(key: String, value: WritableArray) = put(key, value)
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableMap()
}
