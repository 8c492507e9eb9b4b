// Stands in for Epson's ePOS2 SDK (see Epos2Exception.kt).
package com.epson.epos2.discovery

/** A discovered printer: its product name and the target that Printer.connect takes. */
class DeviceInfo(val deviceName: String?, val target: String)
