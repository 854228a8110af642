/*
 * Gathers the results of one Bluetooth discovery run. Each ACTION_FOUND broadcast appends the
 * device's JSON form to the foundDevices array, which is shared with the caller.
 * ACTION_DISCOVERY_FINISHED unregisters this receiver, clears the shared registration flag and
 * passes the collected array to onComplete.
 */
package com.cymeto.native_.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

/**
 * [BroadcastReceiver] for [BluetoothAdapter.ACTION_DISCOVERY_FINISHED] and [BluetoothDevice.ACTION_FOUND] during [BluetoothConnectionManager.discoverDevices].
 */
internal class DiscoveryReceiver(
  private val manager: BluetoothConnectionManager,
  private val receiverRegistered: AtomicBoolean,
  private val completed: AtomicBoolean,
  private val onComplete: (JSONArray) -> Unit,
  private val foundDevices: JSONArray,
) : BroadcastReceiver() {

  override fun onReceive(ctx: Context, intent: Intent?) {
    when (intent?.action) {
      BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
        manager.safeUnregister(ctx, this)
        receiverRegistered.set(false)
        // The shared completed flag lets onComplete run at most once, even if the finish broadcast
        // repeats or the flag was already set elsewhere.
        if (completed.compareAndSet(false, true)) {
          onComplete(foundDevices)
        }
      }
      BluetoothDevice.ACTION_FOUND -> {
        // API 33+ needs the typed getParcelableExtra; older releases use the untyped form.
        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }
        device?.let {
          try {
            // A device whose conversion throws is logged and skipped, and discovery keeps
            // collecting the rest.
            foundDevices.put(manager.deviceToJSON(it))
          } catch (e: Exception) {
            Log.w("BtManager", "Device JSON error", e)
          }
        }
      }
    }
  }
}
