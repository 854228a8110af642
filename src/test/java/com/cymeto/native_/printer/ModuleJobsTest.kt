/*
 * Drives the CymetoPrinter module through JsHost the way JS would, then checks its effects through
 * Robolectric shadows: notification channels, started services and activities, emitted events, the
 * local print registry, Bluetooth state and a loopback LAN printer. call() requires each method
 * used to take a Promise that settles, because a null Settled fails the !!. The Bluetooth tests
 * first set up one bonded, enabled device at mac with the connect permission granted.
 */
package com.cymeto.native_.printer

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.net.Uri
import android.provider.Settings
import com.cymeto.native_.TestPrinter
import com.cymeto.native_.printing.LocalPrintRegistry
import com.cymeto.native_.printing.NotificationPrintReceiver
import com.cymeto.native_.printing.QrKotPrintForegroundService
import com.syravel.R
import com.syravel.example.JsHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModuleJobsTest {
    private val host = JsHost()
    private val app = host.app
    private val mac = "00:11:22:33:44:55"

    private fun call(method: String, vararg args: Any?) = host.call("CymetoPrinter", method, *args)!!
    private fun json(s: String) = JSONObject(s)
    /**
     * Casts to JSONObject, so it fits only methods that resolve with a map.
     */
    private fun result(method: String, vararg args: Any?) = JsHost.toJson(call(method, *args).value) as JSONObject

    /** A bonded, enabled Bluetooth printer at [mac], with the connect permission granted. */
    private fun bondedPrinter(): BluetoothAdapter {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        adapter.enable()
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName("Kitchen")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
        return adapter
    }

    @Test
    fun saveQrKotNativeConfig_channelFollowsSoundAndMuting() {
        val nm = app.getSystemService(NotificationManager::class.java)
        // The expected sound is the app's new_order raw resource as an android.resource URI.
        val sound = Uri.parse("android.resource://${app.packageName}/${R.raw.new_order}")
        // Each save must leave exactly one channel, so single() also checks that the channel is
        // replaced rather than added to.
        fun channel(config: String): NotificationChannel {
            assertFalse(call("saveQrKotNativeConfig", json(config)).rejected)
            return nm.notificationChannels.single()
        }
        channel("{}").let {
            assertEquals(NotificationPrintReceiver.QR_CHANNEL_ID, it.id)
            assertEquals(NotificationManager.IMPORTANCE_HIGH, it.importance)
            assertEquals(sound, it.sound)
            assertTrue(it.shouldVibrate())
        }
        // One flag at a time: muting drops both sound and vibration, turning off sound alerts
        // drops only the sound, turning off vibrations drops only vibration, and a mute time a
        // minute ahead drops the sound.
        channel("""{"qrVoiceMuted":true}""").let { assertNull(it.sound); assertFalse(it.shouldVibrate()) }
        channel("""{"soundAlerts":false}""").let { assertNull(it.sound); assertTrue(it.shouldVibrate()) }
        channel("""{"vibrationsEnabled":false}""").let { assertEquals(sound, it.sound); assertFalse(it.shouldVibrate()) }
        channel("""{"muteUntil":${System.currentTimeMillis() + 60_000}}""").let { assertNull(it.sound) }
        // An empty config afterwards must bring the sound back, so no earlier flag carries into
        // later saves.
        assertEquals(sound, channel("{}").sound)
    }

    @Test
    fun setAppForeground_keepAliveReconnectsSavedPrinterUntilBackground() {
        bondedPrinter()
        call("saveQrKotNativeConfig", json("""{"printerAddress":"$mac"}"""))
        // With a saved printer and the app in the foreground, the keep-alive must reconnect within
        // 12 s and emit exactly one reconnect event.
        call("setAppForeground", true)
        val reconnected = { host.events.count { it.first == "bt_printer_reconnected" } }
        assertTrue(host.runUntil(12_000) { reconnected() == 1 })
        assertEquals(JSONArray("""[{"address":"$mac","connected":true}]""").toString(),
            result("getPoolStatus").getJSONArray("connections").toString())
        // After going to the background and disconnecting, the 9 s wait is expected to time out:
        // the count stays at 1 and the connection stays down.
        call("setAppForeground", false)
        call("disconnect", mac)
        host.runUntil(9_000) { reconnected() > 1 }
        assertEquals(1, reconnected())
        assertFalse(result("getPoolStatus").getJSONArray("connections").getJSONObject(0).getBoolean("connected"))
    }

    @Test
    fun invalidate_endsTheKeepAlive() {
        bondedPrinter()
        call("saveQrKotNativeConfig", json("""{"printerAddress":"$mac"}"""))
        call("setAppForeground", true)
        // Invalidating the module directly must stop the keep-alive before any reconnect, so no
        // event may appear within 9 s.
        host.modules.getValue("CymetoPrinter").invalidate()
        host.runUntil(9_000) { host.events.any { it.first == "bt_printer_reconnected" } }
        assertTrue(host.events.none { it.first == "bt_printer_reconnected" })
    }

    @Test
    fun syncLocalPrintRecord_recordsStatusAndNeverUndoesPrinted() {
        // A printing status with a job id counts as actively printing but not as printed.
        call("syncLocalPrintRecord", json("""{"dispatchKey":"d1","status":"printing","printJobId":"j1"}"""))
        assertTrue(LocalPrintRegistry.isPrintedOrActivelyPrinting(app, "d1"))
        assertFalse(LocalPrintRegistry.isPrinted(app, "d1"))
        // The uppercase PRINTED is accepted, and a later failed status must not undo it.
        call("syncLocalPrintRecord", json("""{"dispatchKey":"d1","status":"PRINTED"}"""))
        call("syncLocalPrintRecord", json("""{"dispatchKey":"d1","status":"failed"}"""))
        assertTrue(LocalPrintRegistry.isPrinted(app, "d1"))
        // A record missing either dispatchKey or status is rejected with E_ARG, and nothing is
        // stored for it.
        assertEquals("E_ARG", call("syncLocalPrintRecord", json("""{"dispatchKey":"d2"}""")).code)
        assertEquals("E_ARG", call("syncLocalPrintRecord", json("""{"status":"printed"}""")).code)
        assertFalse(LocalPrintRegistry.isPrintedOrActivelyPrinting(app, "d2"))
    }

    @Test
    fun consumePendingQrNotificationAction_returnsStoredActionOnce() {
        host.modules
        // With JS running, the action goes out as an event at once, so there is nothing left to
        // consume.
        CymetoPrinterModule.emitQrNotificationActionIfReady(app, "VIEW", "o0", null, null, "T1")
        host.runUntil { host.events.isNotEmpty() }
        assertEquals("RasoiQrNotificationAction" to "o0", host.events.single().let { it.first to (JsHost.toJson(it.second) as JSONObject).getString("orderId") })
        assertNull(call("consumePendingQrNotificationAction").value)

        // With JS stopped, the same call emits no event and stores the action. Consuming returns
        // it once with all fields, then null, and the event count stays at 1.
        host.reactContext.setJsRunning(false)
        CymetoPrinterModule.emitQrNotificationActionIfReady(app, "PRINT", "o1", "j1", "{\"k\":1}", "T5")
        host.reactContext.setJsRunning(true)
        assertEquals(
            json("""{"action":"PRINT","orderId":"o1","printJobId":"j1","kotPayload":"{\"k\":1}","tableName":"T5"}""").toString(),
            result("consumePendingQrNotificationAction").toString(),
        )
        assertNull(call("consumePendingQrNotificationAction").value)
        assertEquals(1, host.events.size)
    }

    @Test
    fun startNotificationKotPrint_startsPrintServiceWithExtras() {
        call("startNotificationKotPrint", json("""{"orderId":"o1","printJobId":"j1","kotPayload":"{}"}"""))
        val intent = shadowOf(app).nextStartedService
        assertEquals(QrKotPrintForegroundService::class.java.name, intent.component?.className)
        // The service intent must carry reason js_notification_print plus the three fields from
        // the config, unchanged.
        assertEquals(listOf("js_notification_print", "o1", "j1", "{}"),
            listOf("reason", "orderId", "printJobId", "kotPayload").map { intent.getStringExtra(it) })
    }

    @Test
    fun getPairedDevicesAndDiscoverDevices_listBondedPrinters() {
        bondedPrinter()
        // For a single bonded device, the paired and discovered lists must be identical, with id
        // equal to the address.
        val expected = JSONArray("""[{"name":"Kitchen","address":"$mac","id":"$mac","bonded":true}]""").toString()
        assertEquals(expected, result("getPairedDevices").getJSONArray("devices").toString())
        assertEquals(expected, result("discoverDevices").getJSONArray("devices").toString())
        // Revoking the connect permission must turn the same call into an E_BT_PERM rejection.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("E_BT_PERM", call("getPairedDevices").code)
    }

    @Test
    fun isBluetoothEnabledAndOpenBluetoothSettings() {
        val adapter = bondedPrinter()
        assertEquals("""{"enabled":true,"available":true}""", result("isBluetoothEnabled").toString())
        adapter.disable()
        assertFalse(result("isBluetoothEnabled").getBoolean("enabled"))
        call("openBluetoothSettings")
        // Opening settings is checked only through the action of the next started activity.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun connectDisconnectAndPoolStatus_bluetoothAndLanPrinters() {
        bondedPrinter()
        TestPrinter().use { lan ->
            assertTrue(result("connect", mac).getBoolean("connected"))
            assertEquals(2, result("connect", lan.address).getInt("poolSize"))
            val status = { result("getPoolStatus").getJSONArray("connections").let { a -> (0 until a.length()).associate { a.getJSONObject(it).getString("address") to a.getJSONObject(it).getBoolean("connected") } } }
            assertEquals(mapOf(mac to true, lan.address to true), status())
            // Disconnecting by address keeps the pool entry but marks it not connected.
            call("disconnect", mac)
            assertEquals(mapOf(mac to false, lan.address to true), status())
            // A null address disconnects everything and empties the pool; a blank address is
            // rejected and leaves the pool empty.
            assertEquals(0, result("disconnect", null).getInt("poolSize"))
            assertEquals("E_ARG", call("connect", " ").code)
            assertEquals(0, result("getPoolStatus").getInt("poolSize"))
        }
    }
}
