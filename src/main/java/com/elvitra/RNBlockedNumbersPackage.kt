/*
 * Plugs the blocked-numbers native module into a React Native app's package list and supplies no
 * view managers.
 */
package com.elvitra

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays

class RNBlockedNumbersPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    // Builds a new module instance for each context the host passes in.
    return Arrays.asList<NativeModule>(RNBlockedNumbersModule(reactContext))
  }
}
