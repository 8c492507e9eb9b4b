/*
 * Lets JavaScript start and stop an Epson ePOS2 printer search and receive each printer found as
 * an event. startDiscovery builds a filter and passes it, together with the shared
 * discoveryListener, to Discovery.start. The listener turns each device into a JSON string emitted
 * as printerDiscovered. Start and stop failures become discoveryError events carrying the error
 * status as text. Every event goes through sendEvent, so JavaScript receives strings that it must
 * parse itself.
 */
package com.torviRio

import android.util.Log

import com.epson.epos2.Epos2Exception
import com.epson.epos2.discovery.Discovery
import com.epson.epos2.discovery.DiscoveryListener
import com.epson.epos2.discovery.FilterOption
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import org.json.JSONObject

class USBPrinterDiscoveryModule(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val TAG = "USBPrinterDiscoveryModule"

    @ReactMethod
    fun startDiscovery() {
        Log.d(TAG, "Starting USB printer discovery")
        // The filter asks the search to report device names and USB device names along with each
        // result.
        val filter = FilterOption().apply {
            deviceType = 1
            epsonFilter = Discovery.FILTER_NAME
            usbDeviceName = Discovery.TRUE
        }

        try {
            Discovery.start(reactContext, filter, discoveryListener)
            Log.d(TAG, "Discovery started successfully")
        } catch (e: Epos2Exception) {
            Log.e(TAG, "Discovery start failed: ${e.errorStatus}", e)
            sendEvent("discoveryError", e.errorStatus.toString())
        }
    }

    @ReactMethod
    fun stopDiscovery() {
        try {
            Discovery.stop()
            Log.d(TAG, "Discovery stopped successfully")
        } catch (e: Epos2Exception) {
            Log.e(TAG, "Error stopping discovery: ${e.errorStatus}", e)
            sendEvent("discoveryError", e.errorStatus.toString())
        }
    }

    /**
     * Invoked for each device the running search reports, so the same printer may produce more
     * than one event if it is reported again.
     */
    private val discoveryListener = DiscoveryListener { deviceInfo ->
        Log.d(TAG, "Printer discovered: ${deviceInfo.deviceName}, Target: ${deviceInfo.target}")
        // The payload has the shape {"PrinterName":"<name>","Target":"<target>"}. JSONObject
        // escapes any quotes inside the values.
        val printerInfo = JSONObject()
        printerInfo.put("PrinterName", deviceInfo.deviceName)
        printerInfo.put("Target", deviceInfo.target)
        sendEvent("printerDiscovered", printerInfo.toString())
    }

    /**
     * Both modules emit through the same RCTDeviceEventEmitter, so event names share one namespace
     * on the JavaScript side.
     */
    private fun sendEvent(eventName: String, eventData: String) {
        Log.d(TAG, "Sending event: $eventName, Data: $eventData")
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, eventData)
    }

    override fun getName(): String {
        return "USBPrinterDiscoveryModule"
    }
}
