/*
 * Gives the Application the React Native host, which lists the native packages, names the
 * JavaScript entry module and fixes the engine settings it starts with.
 */
package com.torviRio

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage

/** The Application Android creates: its React Native host knows the project's native modules. */
class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), PrinterPackage())

        override fun getJSMainModuleName(): String = "index"

        // With developer support off, the host runs the bundled JavaScript instead of fetching it
        // from a development server.
        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
    }
}
