// Stands in for Epson's ePOS2 SDK (see Epos2Exception.kt).
package com.epson.epos2.discovery

fun interface DiscoveryListener {
    fun onDiscovery(deviceInfo: DeviceInfo)
}
