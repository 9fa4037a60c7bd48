package com.elvitra

import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RNBlockedNumbersTest {
  @Test
  fun packageRegistersOneModuleAndNoViews() {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val modules = RNBlockedNumbersPackage().createNativeModules(context)
    assertEquals(listOf("RNBlockedNumbers"), modules.map { it.getName() })
    assertEquals(0, RNBlockedNumbersPackage().createViewManagers(context).size)
  }
}
