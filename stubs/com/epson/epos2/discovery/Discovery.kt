// Stands in for Epson's ePOS2 SDK (see Epos2Exception.kt).
package com.epson.epos2.discovery

import android.content.Context
import android.hardware.usb.UsbManager
import com.epson.epos2.Epos2Exception

/** Finds the Epson printers attached over USB. One discovery runs at a time, until stop(). */
object Discovery {
    const val FALSE = 0
    const val TRUE = 1
    const val FILTER_NAME = 1
    private const val EPSON_VENDOR_ID = 0x04B8
    private var running = false

    @Synchronized
    fun start(context: Context, filter: FilterOption, listener: DiscoveryListener) {
        if (running) throw Epos2Exception(Epos2Exception.ERR_ILLEGAL)
        running = true
        // The filter is ignored: only USB devices are listed, where Epson's SDK searches what the
        // filter names.
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        usbManager.deviceList.values.filter { it.vendorId == EPSON_VENDOR_ID }
            .forEach { listener.onDiscovery(DeviceInfo(it.productName, "USB:" + it.deviceName)) }
    }

    @Synchronized
    fun stop() {
        if (!running) throw Epos2Exception(Epos2Exception.ERR_ILLEGAL)
        running = false
    }
}
