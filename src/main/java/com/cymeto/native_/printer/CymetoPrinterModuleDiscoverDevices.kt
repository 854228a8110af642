/*
 * Starts Bluetooth discovery through the module's manager and settles the promise from its
 * callbacks: found devices become a devices array, and errors reject with E_BT_DISCOVER.
 */
package com.cymeto.native_.printer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

internal fun discoverPrinterDevices(module: CymetoPrinterModule, promise: Promise) {
    val manager = module.btManager
    manager.discoverDevices(
        onComplete = { devices ->
            try {
                val result = Arguments.createMap()
                result.putArray("devices", module.jsonArrayToWritableArray(devices))
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("E_BT_DISCOVER", e.message, e)
            }
        },
        onError = { err ->
            promise.reject("E_BT_DISCOVER", err ?: "Unknown discovery error")
        }
    )
}
