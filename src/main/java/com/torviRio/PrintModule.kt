/*
 * Exposes a React Native module that prints either through an Epson ePOS2 printer or through
 * Android's system print dialog, and relays USB attach and detach events to JavaScript. printJob
 * chooses the path from printerType. For "Epson" it calls initializePrinter, connectPrinter,
 * printText and sendPrintData in that order on the shared mPrinter, then disconnectPrinter in a
 * finally block. Any other type loads the text as HTML into a WebView and prints it once loading
 * finishes. A broadcast receiver, registered in initialize and removed in
 * onCatalystInstanceDestroy, requests permission when a USB device attaches and emits
 * ResumePrintQueue or PausePrintQueue events.
 */
package com.torviRio

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class PrintModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Shared by every Epson job. A successful initializePrinter replaces it, and disconnectPrinter
     * leaves it set, so it is never reset to null once assigned.
     */
    private var mPrinter: Printer? = null
    // Keeps the HTML job's WebView from being collected before it loads.
    private var mWebView: WebView? = null
    /**
     * Milliseconds that disconnectPrinter sleeps between retries while the printer reports
     * ERR_PROCESSING.
     */
    private val DISCONNECT_INTERVAL = 500
    /**
     * Used both in the receiver's filter and in the PendingIntent built by requestUsbPermission,
     * so the system's permission answer is delivered back to usbPermissionReceiver.
     */
    private val ACTION_USB_PERMISSION = "com.torviRio.USB_PERMISSION"
    val TAG = "PrintModule"

    override fun getName(): String {
        return "PrintModule"
    }

    override fun initialize() {
        super.initialize()
        // Register the receiver to listen for USB events
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        reactContext.registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    // React Native ends a module with invalidate(); it no longer calls onCatalystInstanceDestroy.
    override fun invalidate() = onCatalystInstanceDestroy()

    override fun onCatalystInstanceDestroy() {
        reactContext.unregisterReceiver(usbPermissionReceiver)
        super.onCatalystInstanceDestroy()
    }

    /**
     * Handles three actions. A permission result is only logged, an attach triggers a permission
     * request and a resume event, and a detach emits a pause event. Intents missing EXTRA_DEVICE
     * are ignored for attach and detach.
     */
    private val usbPermissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action: String? = intent.action

            if (ACTION_USB_PERMISSION == action) {
                synchronized(this) {
                    val usbDevice: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        usbDevice?.apply {
                            Log.d(TAG, "USB Permission granted for device: ${deviceName}")
                        }
                    } else {
                        Log.d(TAG, "USB Permission denied for device: ${usbDevice?.deviceName}")
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
                val usbDevice: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                usbDevice?.apply {
                    Log.d(TAG, "USB Device attached: ${deviceName}")
                    // Passes the bare device name without the "USB:" prefix. removePrefix in
                    // requestUsbPermission then leaves it unchanged, so the lookup still matches.
                    requestUsbPermission(deviceName!!)
                    // Emitted right after the request is sent, before the user has answered the
                    // permission prompt.
                    emitDeviceAttached()
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                val usbDevice: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                usbDevice?.apply {
                    Log.d(TAG, "USB Device detached: ${deviceName}")
                    emitDeviceDetached()
                }
            }
        }
    }

    /**
     * Epson failures reach JavaScript as a printError event only when connecting or sending
     * throws. Errors from initializePrinter and printText are just logged, and the job carries on.
     */
    @ReactMethod
    fun printJob(target: String, textToPrint: String, printerType: String) {
        Log.d(TAG, "printJob called with target: $target, text: $textToPrint, printerType: $printerType")
        if (printerType == "Epson") {
            if (target.startsWith("USB:")) {
                // The permission request is asynchronous. The connect below runs without waiting
                // for the answer, which the receiver only logs.
                requestUsbPermission(target)  // Request permission if it's a USB device
            }

            // A failed connect or send ends the job with a "printError" event carrying errorStatus
            // as text. The finally block always disconnects and clears the buffer.
            try {
                initializePrinter()
                connectPrinter(target)
                printText(textToPrint)
                sendPrintData()
            } catch (e: Epos2Exception) {
                Log.e(TAG, "Print error: ${e.errorStatus}", e)
                reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("printError", e.errorStatus.toString())
            } finally {
                disconnectPrinter()
            }
        } else {
            // Any printerType other than the exact, case-sensitive "Epson", including an empty
            // string, treats textToPrint as HTML.
            printHtml(textToPrint)
        }
    }

    private fun printHtml(htmlContent: String) {
        val currentActivity = reactContext.currentActivity

        if (currentActivity == null) {
            Log.e(TAG, "Cannot print because there is no active activity.")
            return
        }

        // The WebView is created, loaded and printed on the UI thread, as Android requires for
        // WebView.
        currentActivity.runOnUiThread {
            val webView = WebView(reactContext)
            // Each HTML job overwrites the reference, so only the most recent WebView is held.
            mWebView = webView
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // The adapter is created only after the page has finished loading, so the
                    // print dialog renders the loaded content rather than a blank page.
                    val printAdapter = webView.createPrintDocumentAdapter()
                    val printManager = currentActivity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        printManager.print(
                            "Document",
                            printAdapter,
                            PrintAttributes.Builder().build()
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "Error while trying to print: ${e.message}", e)
                    }
                }
            }

            webView.loadDataWithBaseURL(null, htmlContent, "text/HTML", "UTF-8", null)
        }
    }

    /**
     * If the constructor throws, mPrinter keeps its previous value, which may be null. In that
     * case the ?. calls in later steps do nothing.
     */
    private fun initializePrinter() {
        try {
            // Printer series code 12 with the ANK language model
            mPrinter = Printer(12, Printer.MODEL_ANK, reactApplicationContext)
            Log.d(TAG, "Printer initialized")
        } catch (e: Epos2Exception) {
            Log.e(TAG, "Printer initialization failed: ${e.errorStatus}", e)
        }
    }

    private fun requestUsbPermission(target: String) {
        val usbManager = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager
        // For example, "USB:name" becomes "name", and a name that has no prefix passes through
        // unchanged. It is then compared against the deviceName of each attached device.
        val deviceName = target.removePrefix("USB:")
        val usbDevice = usbManager.deviceList.values.firstOrNull { it.deviceName == deviceName }

        if (usbDevice != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for every
            // request. FLAG_MUTABLE lets the system add the device and granted extras, and
            // setPackage keeps the broadcast inside this app for the not-exported receiver.
            val permissionIntent = PendingIntent.getBroadcast(
                reactContext, 0, Intent(ACTION_USB_PERMISSION).setPackage(reactContext.packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            usbManager.requestPermission(usbDevice, permissionIntent)
        } else {
            Log.d(TAG, "Device not found: $deviceName")
        }
    }

    private fun connectPrinter(target: String) {
        try {
            // For example, a target "X" becomes "TCP:X", while a target starting with "USB:" or
            // "TCP:" is passed through unchanged.
            val finalTarget = if (target.startsWith("USB:") || target.startsWith("TCP:")) {
                target
            } else {
                "TCP:$target"
            }
            mPrinter?.connect(finalTarget, Printer.PARAM_DEFAULT)
            mPrinter?.beginTransaction()
            Log.d(TAG, "Printer connected")
        } catch (e: Epos2Exception) {
            Log.e(TAG, "Error connecting to printer: ${e.errorStatus}", e)
            // Rethrown so that printJob emits printError and skips printText and sendPrintData.
            throw e
        }
    }

    private fun printText(textToPrint: String) {
        try {
            mPrinter?.addText(textToPrint)
            // Queues a feed-then-cut after the text, so each job ends with a cut.
            mPrinter?.addCut(Printer.CUT_FEED)
            Log.d(TAG, "Text added to printer buffer")
        } catch (e: Epos2Exception) {
            Log.e(TAG, "Error adding text to printer: ${e.errorStatus}", e)
        }
    }

    private fun sendPrintData() {
        try {
            mPrinter?.sendData(Printer.PARAM_DEFAULT)
            Log.d(TAG, "Print data sent")
        } catch (e: Epos2Exception) {
            Log.e(TAG, "Error sending print data: ${e.errorStatus}", e)
            // Rethrown so that printJob reports the send failure to JavaScript. The finally block
            // still disconnects.
            throw e
        }
    }

    private fun disconnectPrinter() {
        // Nothing was ever created, so there is nothing to disconnect or clear.
        if (mPrinter == null) {
            return
        }

        // Retry while the printer is still processing, otherwise give up
        do {
            // The loop has no retry count. It ends only on success or on any error other than
            // ERR_PROCESSING. For example, three ERR_PROCESSING results followed by a success wait
            // about 1500 ms in total.
            try {
                mPrinter?.disconnect()
                break
            } catch (e: Exception) {
                if (e is Epos2Exception) {
                    if (e.errorStatus == Epos2Exception.ERR_PROCESSING) {
                        try {
                            Thread.sleep(DISCONNECT_INTERVAL.toLong())
                            continue
                        } catch (ignored: InterruptedException) {
                            // An interrupted sleep also retries, skipping the remainder of the
                            // wait.
                            continue
                        }
                    }
                    Log.e(TAG, "Error during printer disconnect", e)
                } else {
                    Log.e(TAG, "Non-Epos2Exception during printer disconnect", e)
                }
                break
            }
        } while (true)

        try {
            // Runs whether the disconnect succeeded or not, so the queued commands are discarded
            // either way.
            mPrinter?.clearCommandBuffer()
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing printer command buffer", e)
        }
    }

    /**
     * Sent with a null payload. Listeners react to the event name alone.
     */
    private fun emitDeviceDetached() {
        Log.d(TAG, "Emitting PausePrintQueue event")
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("PausePrintQueue", null)
    }

    private fun emitDeviceAttached() {
        Log.d(TAG, "Emitting ResumePrintQueue event")
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("ResumePrintQueue", null)
    }
}
