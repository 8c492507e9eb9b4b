/*
 * Runs as a manual end-to-end print: the emitter lambda writes each JavaScript event to standard
 * output, where Robolectric's log also goes, and the target, text and printer type come from the
 * system properties print.target, print.text and print.type, defaulting to an Epson job over TCP
 * on local port 9100.
 */
package com.torviRio

import android.app.Activity
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * Does what the app's JavaScript would: takes the native modules from MainApplication's host,
 * starts USB printer discovery and sends one print job, printing every event that comes back.
 */
@RunWith(RobolectricTestRunner::class)
class PrintExample {
    @Test
    fun printOnce() {
        ShadowLog.stream = System.out
        val context = reactContext(RCTDeviceEventEmitter { name, data -> println("JavaScript got $name: $data") })
        // A plain Activity stands in for MainActivity, which needs React Native's native engine.
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        val modules = nativeModules(context)
        (modules["USBPrinterDiscoveryModule"] as USBPrinterDiscoveryModule).startDiscovery()
        (modules["PrintModule"] as PrintModule).printJob(
            System.getProperty("print.target", "TCP:127.0.0.1:9100"),
            System.getProperty("print.text", "Orderlina test print\n"),
            System.getProperty("print.type", "Epson"),
        )
        // Runs the tasks still queued on the main looper, so events and logs they produce are
        // printed before the test returns.
        ShadowLooper.idleMainLooper()
    }
}
