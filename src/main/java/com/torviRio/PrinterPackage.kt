/*
 * Each call builds fresh instances of both print modules on the context it is given, so their
 * state belongs to that context; MainApplication's host lists this package after React Native's
 * core one.
 */
package com.torviRio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands the project's two native modules to React Native; it has no view managers. */
class PrinterPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PrintModule(reactContext), USBPrinterDiscoveryModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
