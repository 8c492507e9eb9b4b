/*
 * Checks under Robolectric that the running application is MainApplication, that its host yields
 * exactly the two print modules by name, and that starting MainActivity gets as far as loading
 * Hermes's native library.
 */
package com.torviRio

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun appHandsItsModulesToReactNativeAndStartsItsEngine() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)
        val modules = nativeModules(reactContext(mock(RCTDeviceEventEmitter::class.java)))
        assertEquals(setOf("PrintModule", "USBPrinterDiscoveryModule"), modules.keys)

        // React Native's JavaScript engine is native code: the one part that cannot run on the JVM.
        app.applicationInfo.nativeLibraryDir = Files.createTempDirectory("lib").toString()
        val failure = runCatching { Robolectric.buildActivity(MainActivity::class.java).setup() }.exceptionOrNull()
        // The failure itself is the assertion message, so an unexpected exception, or none at all,
        // shows up in the report.
        assertTrue("$failure", failure is UnsatisfiedLinkError && "libhermes.so" in failure.message!!)
    }
}
