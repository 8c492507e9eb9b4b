// Stands in for Epson's ePOS2 SDK (see Epos2Exception.kt).
package com.epson.epos2.printer

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import com.epson.epos2.Epos2Exception
import com.epson.epos2.Epos2Exception.Companion.ERR_CONNECT
import com.epson.epos2.Epos2Exception.Companion.ERR_FAILURE
import com.epson.epos2.Epos2Exception.Companion.ERR_ILLEGAL
import com.epson.epos2.Epos2Exception.Companion.ERR_NOT_FOUND
import com.epson.epos2.Epos2Exception.Companion.ERR_PARAM
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Buffers ESC/POS commands and sends them to a printer over TCP ("TCP:<host>[:<port>]", port 9100
 * by default) or USB ("USB:<device name>", through the interface with a bulk OUT endpoint).
 */
class Printer(series: Int, lang: Int, private val context: Context) {
    /**
     * series and lang are ignored here; Epson's SDK uses them to choose the printer model and
     * command language.
     */
    companion object {
        const val MODEL_ANK = 0
        const val PARAM_DEFAULT = -2
        const val CUT_FEED = 1
        private const val DEFAULT_TIMEOUT = 15000
    }

    private val buffer = ByteArrayOutputStream()
    private var socket: Socket? = null
    private var usb: UsbDeviceConnection? = null
    private var endpoint: UsbEndpoint? = null
    private val connected get() = socket != null || usb != null

    private fun timeoutOf(timeout: Int) = if (timeout == PARAM_DEFAULT) DEFAULT_TIMEOUT else timeout

    fun connect(target: String, timeout: Int) {
        if (connected) throw Epos2Exception(ERR_ILLEGAL)
        val address = target.substringAfter(':')
        // Only TCP and USB targets work here; other prefixes Epson's SDK accepts, such as BT, give
        // ERR_PARAM.
        when (target.substringBefore(':')) {
            "TCP" -> {
                val port = address.substringAfter(':', "9100").toIntOrNull() ?: throw Epos2Exception(ERR_PARAM)
                socket = try {
                    Socket().apply { connect(InetSocketAddress(address.substringBefore(':'), port), timeoutOf(timeout)) }
                } catch (e: IOException) {
                    throw Epos2Exception(ERR_CONNECT)
                }
            }
            "USB" -> connectUsb(address)
            else -> throw Epos2Exception(ERR_PARAM)
        }
    }

    private fun connectUsb(deviceName: String) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = usbManager.deviceList.values.firstOrNull { it.deviceName == deviceName }
            ?: throw Epos2Exception(ERR_NOT_FOUND)
        if (!usbManager.hasPermission(device)) throw Epos2Exception(ERR_CONNECT)
        val (usbInterface, out) = (0 until device.interfaceCount).map(device::getInterface).firstNotNullOfOrNull { i ->
            (0 until i.endpointCount).map(i::getEndpoint).firstOrNull {
                it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
            }?.let { i to it }
        } ?: throw Epos2Exception(ERR_NOT_FOUND)
        val connection = usbManager.openDevice(device) ?: throw Epos2Exception(ERR_CONNECT)
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close()
            throw Epos2Exception(ERR_CONNECT)
        }
        usb = connection
        endpoint = out
    }

    /** Only checks the connection: every command stays buffered until sendData. */
    fun beginTransaction() {
        if (!connected) throw Epos2Exception(ERR_ILLEGAL)
    }

    fun addText(data: String) = buffer.write(data.toByteArray())

    fun addCut(type: Int) {
        if (type != CUT_FEED) throw Epos2Exception(ERR_PARAM)
        // GS V 65 0: feed the paper to the cutting position, then cut.
        buffer.write(byteArrayOf(0x1D, 0x56, 0x41, 0x00))
    }

    /**
     * Sends synchronously and throws on failure, unlike Epson's SDK, where sendData returns at
     * once and the print result reaches a receive listener.
     */
    fun sendData(timeout: Int) {
        if (!connected) throw Epos2Exception(ERR_ILLEGAL)
        val data = buffer.toByteArray()
        try {
            socket?.getOutputStream()?.run { write(data); flush() }
            usb?.let { connection ->
                var sent = 0
                while (sent < data.size) {
                    val n = connection.bulkTransfer(endpoint, data, sent, data.size - sent, timeoutOf(timeout))
                    if (n <= 0) throw IOException("USB transfer failed")
                    sent += n
                }
            }
        } catch (e: IOException) {
            throw Epos2Exception(ERR_FAILURE)
        }
    }

    fun disconnect() {
        if (!connected) throw Epos2Exception(ERR_ILLEGAL)
        socket?.close()
        usb?.close()
        socket = null
        usb = null
    }

    fun clearCommandBuffer() = buffer.reset()
}
