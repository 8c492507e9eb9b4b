/*
 * Plays React Native's side for the tests without its native engine: a context is built first with
 * reactContext, then passed to nativeModules, which creates the modules from MainApplication's
 * packages on it; usbPrinter builds devices the Printer stub can open.
 */
package com.torviRio

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.mockito.Mockito
import org.robolectric.RuntimeEnvironment

/**
 * Plays React Native's part: a ReactApplicationContext of the application Robolectric created,
 * whose JavaScript bridge is a mock that hands every event to [emitter].
 */
fun reactContext(emitter: RCTDeviceEventEmitter): ReactApplicationContext {
    // Deep stubs make other bridge calls return mocks rather than null; only the event emitter
    // lookup is wired to the given emitter.
    val bridge = Mockito.mock(CatalystInstance::class.java, Mockito.RETURNS_DEEP_STUBS)
    Mockito.`when`(bridge.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(emitter)
    return ReactApplicationContext(RuntimeEnvironment.getApplication()).apply { initializeWithInstance(bridge) }
}

/** The native modules that MainApplication's host hands to React Native, by name. */
fun nativeModules(context: ReactApplicationContext): Map<String, NativeModule> {
    val host = (context.applicationContext as ReactApplication).reactNativeHost
    // getPackages is protected, so it is reached by reflection with access forced on.
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    return (getPackages.invoke(host) as List<ReactPackage>)
        .filterNot { it is TurboReactPackage } // React Native's own modules come through getModule
        .flatMap { it.createNativeModules(context) }.associateBy { it.name }
}

/** A USB device of [vendorId] whose one interface has a bulk OUT endpoint, as a printer has. */
fun usbPrinter(name: String, vendorId: Int, product: String): UsbDevice {
    val usbInterface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2)
    // Endpoint address 0x01 has the direction bit clear, so it is OUT, the bulk OUT endpoint
    // Printer.connectUsb looks for.
    usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
    val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(usbInterface)) }
    // deviceName is what Printer.connectUsb matches and what Discovery puts after USB:,
    // productName is what Discovery reports; the other fields are fixed.
    return UsbDevice.Builder(name, vendorId, 0x0E28, 0, 0, 0, "EPSON", product, "1.0", arrayOf(configuration),
        null, false, false, false, false, false).build(Mockito.mock(IUsbSerialReader::class.java))
}
