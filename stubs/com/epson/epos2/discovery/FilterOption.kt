// Stands in for Epson's ePOS2 SDK (see Epos2Exception.kt).
package com.epson.epos2.discovery

/** What the caller asks discovery for; this stand-in discovers USB printers only. */
class FilterOption {
    var deviceType = 0
    var epsonFilter = Discovery.FALSE
    var usbDeviceName = Discovery.FALSE
}
