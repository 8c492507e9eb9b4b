/*
 * Drives PrintModule's print jobs and its USB attach and detach handling against a loopback TCP
 * server and Robolectric shadows, checking the bytes a printer would get and the events sent to
 * JavaScript. The last opened USB connection and the usbLinkDropped flag are global and outlive
 * each test, so a test that sets the flag must clear it.
 */
package com.torviRio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.webkit.WebView
import com.epson.epos2.Epos2Exception
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.shadows.ShadowWebView
import java.net.InetAddress
import java.net.ServerSocket

/** Keeps the connection the app opened: ShadowUsbManager opens a new one at each call. */
@Implements(UsbManager::class)
class KeptConnectionUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened = it }

    companion object {
        /**
         * Last connection any openDevice call returned, kept across tests; null until one is
         * opened.
         */
        var opened: UsbDeviceConnection? = null
    }
}

/** While [usbLinkDropped], the USB link carries nothing to the printer. */
var usbLinkDropped = false

@Implements(UsbDeviceConnection::class)
class DroppingUsbLink : ShadowUsbDeviceConnection() {
    /**
     * Returning -1 is what Printer.sendData treats as a failed transfer, turning it into
     * ERR_FAILURE.
     */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int) =
        if (usbLinkDropped) -1 else super.bulkTransfer(endpoint, buffer, offset, length, timeout)
}

/** Loads pages as a real WebView does: successfully, and at about:blank when no base URL is given. */
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl ?: "about:blank", data, mimeType, encoding, historyUrl)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeptConnectionUsbManager::class, DroppingUsbLink::class, LoadingWebView::class])
class PrintModuleTest {
    private val emitter = mock(RCTDeviceEventEmitter::class.java)
    private val context = reactContext(emitter)
    private val module = nativeModules(context)["PrintModule"] as PrintModule
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val receipt = "Table 4\nTotal 12.50\n"
    /**
     * The receipt followed by GS V 65 0, the feed-and-cut bytes the Printer stub's addCut appends
     * for CUT_FEED.
     */
    private val printed = receipt.toByteArray() + byteArrayOf(0x1D, 0x56, 0x41, 0x00)

    @Test
    fun epsonJobOverTcpSendsTextThenCut() {
        // Port 0 picks a free loopback port; the 5000 ms timeout makes accept and reads fail
        // rather than hang.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }.use { printer ->
            module.printJob("TCP:127.0.0.1:${printer.localPort}", receipt, "Epson")
            // readBytes returns only at end of stream, so this also requires the job to close its
            // connection after sending.
            assertArrayEquals(printed, printer.accept().getInputStream().readBytes())
        }
    }

    @Test
    fun epsonJobOverUsbSendsTextThenCut() {
        // Vendor 1208 is 0x04B8, the value Discovery treats as Epson; the Printer stub's USB path
        // matches the device by name only.
        val device = usbPrinter("/dev/bus/usb/001/002", 1208, "TM-T20")
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        module.printJob("USB:${device.deviceName}", receipt, "Epson")
        val sent = shadowOf(KeptConnectionUsbManager.opened).outgoingDataStream
        assertArrayEquals(printed, sent.readNBytes(sent.available()))

        // While set, bulkTransfer gives -1, so sendData throws ERR_FAILURE, which the test expects
        // to reach JavaScript as printError with the status as text.
        usbLinkDropped = true
        module.printJob("USB:${device.deviceName}", receipt, "Epson")
        usbLinkDropped = false
        verify(emitter).emit("printError", Epos2Exception.ERR_FAILURE.toString())
    }

    @Test
    fun refusedPrinterIsReportedToJavaScript() {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        module.printJob("127.0.0.1:$port", receipt, "Epson")
        verify(emitter).emit("printError", Epos2Exception.ERR_CONNECT.toString())
    }

    @Test
    fun otherJobsPrintTheHtmlPageOfTheCurrentActivity() {
        // No activity has been resumed yet, so the test expects only a PrintModule log line
        // beginning Cannot print.
        module.printJob("", "<p>Table 4</p>", "HTML")
        assertTrue(ShadowLog.getLogsForTag("PrintModule").any { it.msg.startsWith("Cannot print") })

        // Once a plain Activity is resumed the job can go on, and the test takes the log line
        // Robolectric writes for the missing print feature as the sign that printing was reached.
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        module.printJob("", "<p>Table 4</p>", "HTML")
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowLog.getLogs().any { it.msg == "Feature android.software.print not available" })
    }

    @Test
    fun usbCableKeepsThePrintQueueInStep() {
        val device = usbPrinter("/dev/bus/usb/001/003", 1208, "TM-T20")
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
        // Robolectric delivers broadcasts on the main looper, so idling it runs the receiver
        // before the next verify.
        fun plug(action: String) {
            context.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
            ShadowLooper.idleMainLooper()
        }
        module.initialize()
        plug(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        verify(emitter).emit("ResumePrintQueue", null)
        plug(UsbManager.ACTION_USB_DEVICE_DETACHED)
        verify(emitter).emit("PausePrintQueue", null)

        // verify without a count means exactly one call, so any further ResumePrintQueue or
        // PausePrintQueue after invalidate fails the last two checks.
        module.invalidate()
        plug(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        plug(UsbManager.ACTION_USB_DEVICE_DETACHED)
        verify(emitter).emit("ResumePrintQueue", null)
        verify(emitter).emit("PausePrintQueue", null)
    }
}
