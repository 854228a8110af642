package com.cymeto.native_.printer

import android.bluetooth.BluetoothSocket
import java.io.IOException

/**
 * Wraps [BluetoothSocket.connect] (throws [IOException] on failure).
 */
@Throws(IOException::class)
internal suspend fun BluetoothSocket.connectSocket() {
  // This blocks the calling thread even though it is suspend, because it does not switch
  // dispatcher.
  connect()
}
