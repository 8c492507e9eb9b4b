/*
 * Checks USBPrinterDiscoveryModule against the Discovery stub, which allows one discovery at a
 * time; the stub's running flag lives in a singleton, so the After step stops any discovery left
 * running, else the next test's start would fail.
 */
package com.torviRio

import android.content.Context
import android.hardware.usb.UsbManager
import com.epson.epos2.Epos2Exception
import com.epson.epos2.discovery.Discovery
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class USBPrinterDiscoveryModuleTest {
    private val emitter = mock(RCTDeviceEventEmitter::class.java)
    private val context = reactContext(emitter)
    private val module = nativeModules(context)["USBPrinterDiscoveryModule"] as USBPrinterDiscoveryModule
    /**
     * The text discoveryError should carry when the stub refuses a second start or a stop with
     * none running.
     */
    private val busy = Epos2Exception.ERR_ILLEGAL.toString()

    @After
    fun stopDiscovery() {
        // runCatching absorbs the ERR_ILLEGAL that stop throws when nothing runs.
        runCatching { Discovery.stop() }
    }

    @Test
    fun discoveryReportsEachEpsonPrinterAsATargetForPrintJob() {
        val usb = shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager)
        usb.addOrUpdateUsbDevice(usbPrinter("/dev/bus/usb/001/002", 1208, "TM-T20"), false)
        usb.addOrUpdateUsbDevice(usbPrinter("/dev/bus/usb/001/003", 1208, "TM-m30"), false)
        // This vendor is not Epson's 0x04B8 (1208), so only the two other devices are expected as
        // printerDiscovered.
        usb.addOrUpdateUsbDevice(usbPrinter("/dev/bus/usb/001/004", 0x046D, "Keyboard"), false)

        module.startDiscovery()
        // The expected JSON escapes each slash of the device name as \/.
        verify(emitter).emit("printerDiscovered", """{"PrinterName":"TM-T20","Target":"USB:\/dev\/bus\/usb\/001\/002"}""")
        verify(emitter).emit("printerDiscovered", """{"PrinterName":"TM-m30","Target":"USB:\/dev\/bus\/usb\/001\/003"}""")
        verify(emitter, never()).emit("discoveryError", busy)

        module.startDiscovery()
        verify(emitter).emit("discoveryError", busy)
    }

    @Test
    fun stopEndsARunningDiscoveryAndReportsWhenNoneRuns() {
        module.startDiscovery()
        module.stopDiscovery()
        verify(emitter, never()).emit(anyString(), anyString())

        module.stopDiscovery()
        verify(emitter).emit("discoveryError", busy)
    }
}
