/*
 * Closes one pooled printer connection, or every pooled one when no address is given, then
 * resolves the promise with a map reporting connected as false.
 */
package com.cymeto.native_.printer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

internal suspend fun disconnectPrinter(address: String?, module: CymetoPrinterModule, promise: Promise) {
    try {
        if (address.isNullOrBlank()) {
            module.connectionPool.disconnectAll()
        } else {
            module.connectionPool.disconnect(address)
        }
    } catch (e: Exception) {
        // Return here so a failed disconnect does not also resolve the promise.
        promise.reject("E_CONN", e.message, e)
        return
    }
    try {
        val ret = Arguments.createMap()
        ret.putBoolean("connected", false)
        promise.resolve(ret)
    } catch (e: Exception) {
        promise.reject("E_CONN", e.message, e)
    }
}
