/*
 * Bridges JavaScript calls to Android printing. Each @ReactMethod reads a ReadableMap of options
 * and builds ESC/POS bytes with EscPosEngine or UnicodeTestCenter, or a PNG with ReceiptPreview.
 * Print bytes go to a PrintQueue, and its completion callback settles the JS promise on the React
 * UI queue thread. Bluetooth adapter and bonded-device queries go through
 * BluetoothConnectionManager, while sockets live in ConnectionPool, which the queue and a
 * foreground-only keepalive loop share. Settings and pending notification actions are kept in
 * SharedPreferences. A companion-held weak reference to the newest React context lets static
 * callers emit events only while a React instance is active. invalidate stops the keepalive,
 * clears the queue, closes the sockets and then cancels the coroutine scope, in that order.
 */
package com.cymeto.native_.printer

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.cymeto.native_.printer.layout.ReceiptLayoutRuntime
import com.cymeto.native_.printer.layout.ReceiptPreview
import com.cymeto.native_.printer.unicode.RenderDiagnostics
import com.cymeto.native_.printer.unicode.RenderMode
import com.cymeto.native_.printer.unicode.UnicodePrintRuntime
import com.cymeto.native_.printer.unicode.UnicodeTestCenter
import com.cymeto.native_.printing.LocalPrintRegistry
import com.cymeto.native_.printing.NotificationPrintReceiver
import com.cymeto.native_.printing.QrKotPrintForegroundService
import java.lang.ref.WeakReference
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native CymetoPrinter module for React Native (Android).
 *
 * Uses:
 * - [BluetoothConnectionManager] for BT adapter operations (list paired, check availability)
 * - [ConnectionPool] for persistent BT sockets
 * - [PrintQueue] for serialized print jobs
 * - [EscPosEngine] for ESC/POS command generation
 */
class CymetoPrinterModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * State shared by all module instances: event names, the preferences file for pending
     * notification actions, and a weak reference to the React context. Static entry points use
     * that reference to reach JS without holding a module instance. It is replaced in init, so it
     * always points at the context of the most recently constructed module.
     */
    companion object {
        private const val TAG = "CymetoPrinter"
        /**
         * Event name used by emitQueueStatus. The payload carries "outstanding" and "busy", so JS
         * listeners must subscribe to this exact string.
         */
        const val QUEUE_EVENT = "RasoiPrinterQueueStatus"
        /** Event emitted to JS for QR notification actions. */
        const val QR_NOTIFICATION_ACTION_EVENT = "RasoiQrNotificationAction"

        /**
         * Holds at most one pending action. Each store rewrites all five keys, and
         * consumePendingQrNotificationAction removes all five, so fields from an older action
         * never mix with a newer one.
         */
        private const val QR_NOTIF_PREFS = "cymeto_qr_notification_actions"

        /**
         * Weak, so this static field does not keep a torn-down React context alive after a reload.
         * When the referent has been collected, every reader below treats it as "not ready".
         */
        private var reactContextRef: WeakReference<ReactApplicationContext>? = null
        /**
         * True only if the reference is set, its target still exists, and that context has an
         * active React instance. A collected or never-set reference gives false.
         */
        val isReactReady: Boolean get() = reactContextRef?.get()?.hasActiveReactInstance() == true

        /** Stores the notification action for later pickup by [consumePendingQrNotificationAction]. */
        fun storePendingQrNotificationAction(
            context: Context,
            action: String,
            orderId: String?,
            printJobId: String?,
            kotPayload: String?,
            tableName: String?,
        ) {
            // All five keys are written in one editor commit. A null argument passed to putString
            // removes that key in Android's SharedPreferences. The later read then returns null,
            // matching what the caller passed. apply() updates the in-memory copy at once and
            // writes to disk in the background.
            context
                .getSharedPreferences(QR_NOTIF_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("pendingAction", action)
                .putString("pendingOrderId", orderId)
                .putString("pendingPrintJobId", printJobId)
                .putString("pendingKotPayload", kotPayload)
                .putString("pendingTableName", tableName)
                .apply()
        }

        /** If React is already running, emit immediately; otherwise store for [consumePendingQrNotificationAction]. */
        fun emitQrNotificationActionIfReady(
            context: Context,
            action: String,
            orderId: String?,
            printJobId: String?,
            kotPayload: String?,
            tableName: String?,
        ) {
            // The readiness test runs on the calling thread. If the context is gone or has no
            // active instance, control falls through to the store path, so the action waits for JS
            // to call consumePendingQrNotificationAction.
            val reactContext = reactContextRef?.get()
            if (reactContext != null && reactContext.hasActiveReactInstance()) {
                // The payload is built before posting, so the lambda below only emits. The map
                // keys match those returned by consumePendingQrNotificationAction, so JS can
                // handle both delivery paths with one handler.
                val map = Arguments.createMap().apply {
                    putString("action", action)
                    putString("orderId", orderId)
                    putString("printJobId", printJobId)
                    putString("kotPayload", kotPayload)
                    putString("tableName", tableName)
                }
                // The emit is posted to the UI queue thread rather than run inline, because the
                // caller may be on any thread, such as a broadcast receiver or a service.
                reactContext.runOnUiQueueThread {
                    try {
                        // The instance can be torn down between posting and running. This second
                        // check stops the emit in that case. The action is then neither emitted
                        // nor stored.
                        if (!reactContext.hasActiveReactInstance()) return@runOnUiQueueThread
                        reactContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            .emit(QR_NOTIFICATION_ACTION_EVENT, map)
                    } catch (e: Exception) {
                        // Emit failures are only logged. They never reach the caller, and the
                        // action is not stored as a fallback.
                        Log.w(TAG, "emitQrNotificationActionIfReady", e)
                    }
                }
                // Returning here keeps an emitted action from also being stored. Storing it too
                // would let consumePendingQrNotificationAction hand the same action to JS a second
                // time.
                return
            }
            // Reached when no active React instance exists. Storing overwrites any earlier pending
            // action, so only the latest one survives until JS consumes it.
            storePendingQrNotificationAction(context, action, orderId, printJobId, kotPayload, tableName)
        }
    }

    /**
     * SupervisorJob lets one failed child coroutine leave its siblings and the scope running. The
     * default dispatcher is Main.immediate, but every launch in this class switches to
     * Dispatchers.IO. The scope is cancelled only at the end of invalidate.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Used here for permission checks, adapter state and bonded-device lists. Its onConnectSuccess
     * callback is assigned in init.
     */
    internal val btManager = BluetoothConnectionManager(reactApplicationContext)
    /**
     * The single socket pool for this module instance. The print queue, connect/disconnect,
     * discoverDevices, the keepalive loop and invalidate all act on this same object.
     */
    internal val connectionPool = ConnectionPool(reactApplicationContext)
    /**
     * Built on the same pool as the connect methods and the keepalive, so the queue works with the
     * sockets that those paths open and close.
     */
    private val printQueue = PrintQueue(
        connectionPool = connectionPool
    )

    /**
     * Runs once per module instance, so every React reload resets both render modes to AUTO. The
     * Unicode runtime is initialised before its config is read and copied, and the two modes are
     * set to the same pairing that setPrintRenderMode uses for AUTO.
     */
    init {
        // Unicode pipeline defaults.
        UnicodePrintRuntime.init(reactApplicationContext)
        // Keeps PrintPipelineConfig and the Unicode runtime config in step from the start.
        // getPrintRenderMode reports the first and printing reads both.
        PrintPipelineConfig.setMode(PrintRenderMode.AUTO)
        UnicodePrintRuntime.updateConfig(
            UnicodePrintRuntime.config.copy(renderMode = RenderMode.AUTO),
        )
        // Every status change the queue reports is forwarded as a QUEUE_EVENT to JS.
        // emitQueueStatus handles the thread hop and drops the event when no React instance is
        // active.
        printQueue.setStatusNotifier { outstanding, busy ->
            emitQueueStatus(outstanding, busy)
        }
        // Publishes this module's context to the companion, which makes isReactReady and
        // emitQrNotificationActionIfReady able to reach JS.
        reactContextRef = WeakReference(reactApplicationContext)
        // Both managers end up with the same lambda, so a successful connect through either one
        // emits bt_printer_reconnected.
        btManager.onConnectSuccess = { emitBtPrinterReconnected() }
        // Copies the property's current value, so it must run after the assignment above. In the
        // reverse order the pool would receive whatever value btManager held before.
        connectionPool.onConnectSuccess = btManager.onConnectSuccess
    }

    /** Emits `bt_printer_reconnected` to JS after a successful BT connect. */
    private fun emitBtPrinterReconnected() {
        // Reads the companion reference rather than this module's field, so the event goes to the
        // newest React context. It returns silently when that context was collected.
        val rc = reactContextRef?.get() ?: return
        if (!rc.hasActiveReactInstance()) return
        // Checked once before posting and again inside, because the instance can be torn down in
        // between. The event carries an empty map, so JS learns only that a connection succeeded.
        rc.runOnUiQueueThread {
            try {
                if (!rc.hasActiveReactInstance()) return@runOnUiQueueThread
                rc
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("bt_printer_reconnected", Arguments.createMap())
            } catch (e: Exception) {
                // Failures are logged and swallowed, so a failed emit never affects the connect
                // path that triggered it.
                Log.w(TAG, "emitBtPrinterReconnected failed", e)
            }
        }
    }

    /**
     * The handle of the only keepalive loop. It is replaced on each start and nulled on stop, so
     * at most one loop runs at a time.
     */
    private var keepaliveJob: Job? = null

    /**
     * Starts a background coroutine that ensures a connection to the saved BT printer every 8 seconds.
     */
    private fun startBtKeepalive() {
        // Cancels any loop that is already running. Repeated foreground signals therefore restart
        // the loop instead of stacking several loops that hit the printer in parallel.
        keepaliveJob?.cancel()
        // Runs on IO because ensureConnection can block on a Bluetooth socket. Running it on the
        // Main.immediate default would block the UI thread.
        keepaliveJob = scope.launch(Dispatchers.IO) {
            // isActive becomes false once stopBtKeepalive or scope cancellation cancels the job,
            // which ends the loop.
            while (isActive) {
                // The delay comes first, so the first check happens 8 seconds after start rather
                // than immediately. delay is also a cancellation point, so a stop takes effect
                // while the loop waits.
                delay(8_000L)
                try {
                    // Preferences are re-read on every tick. A printerAddress changed by
                    // saveQrKotNativeConfig is therefore picked up on the next tick without
                    // restarting the loop.
                    val prefs = reactContext
                        .getSharedPreferences("cymeto_qr_kot_native_config", Context.MODE_PRIVATE)
                    // Trimmed, so an address made only of whitespace counts as empty. A missing or
                    // blank address skips the tick without any connect attempt.
                    val addr = prefs.getString("printerAddress", null)?.trim()
                    if (!addr.isNullOrEmpty()) {
                        // The Result is only logged. A failed reconnect is retried on the next
                        // tick, 8 seconds later, and never stops the loop.
                        connectionPool.ensureConnection(addr)
                            .onSuccess { Log.v(TAG, "[Keepalive] BT connection warm: $addr") }
                            .onFailure { Log.d(TAG, "[Keepalive] BT reconnect: $addr — ${it.message}") }
                    }
                } catch (e: Exception) {
                    // Catching here keeps one bad tick, such as a preferences or socket exception,
                    // from ending the loop. The delay sits outside this try, so cancellation
                    // during the wait still ends it.
                    Log.w(TAG, "[Keepalive] tick failed", e)
                }
            }
        }
    }

    /**
     * Safe to call when no loop is running: cancel on null is skipped and the field is set to null
     * anyway.
     */
    private fun stopBtKeepalive() {
        keepaliveJob?.cancel()
        keepaliveJob = null
    }

    /**
     * JS looks up this module under this exact name, so changing it breaks every JS caller.
     */
    override fun getName(): String = "CymetoPrinter"

    /**
     * Rewrites every key on each call instead of merging. A key missing from options is reset to
     * its default, not kept. Strings default to absent, paperWidth to 32, sessionGeneration to 0,
     * and muteUntil to 0. enabled, soundAlerts, vibrationsEnabled and qrVoiceAnnouncements default
     * to true, while qrVoiceMuted and repeatQrVoiceOnce default to false.
     */
    @ReactMethod
    fun saveQrKotNativeConfig(options: ReadableMap, promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences(
                "cymeto_qr_kot_native_config",
                Context.MODE_PRIVATE,
            )
            // Opt-in flag: it is true only when the key is present, non-null and true.
            val qrVoiceMuted =
                options.hasKey("qrVoiceMuted") &&
                    !options.isNull("qrVoiceMuted") &&
                    options.getBoolean("qrVoiceMuted")
            // JS numbers arrive as doubles, so the value is read with getDouble and truncated, for
            // example 1234.9 becomes 1234. A missing or null value stores 0.
            val muteUntil =
                if (options.hasKey("muteUntil") && !options.isNull("muteUntil")) {
                    options.getDouble("muteUntil").toLong()
                } else {
                    0L
                }
            // Opt-out flags: only an explicit false turns them off. A missing key or null keeps
            // them on.
            val soundAlerts =
                !options.hasKey("soundAlerts") || options.isNull("soundAlerts") || options.getBoolean("soundAlerts")
            val vibrationsEnabled =
                !options.hasKey("vibrationsEnabled") || options.isNull("vibrationsEnabled") || options.getBoolean("vibrationsEnabled")
            val qrVoiceAnnouncements =
                !options.hasKey("qrVoiceAnnouncements") ||
                    options.isNull("qrVoiceAnnouncements") ||
                    options.getBoolean("qrVoiceAnnouncements")
            // Nulls passed to putString remove those keys. apply() updates the in-memory
            // preferences at once, so the channel setup below, running later in the same process,
            // reads the new values.
            prefs
                .edit()
                .putString("apiBaseUrl", if (options.hasKey("apiBaseUrl") && !options.isNull("apiBaseUrl")) options.getString("apiBaseUrl") else null)
                .putString("accessToken", if (options.hasKey("accessToken") && !options.isNull("accessToken")) options.getString("accessToken") else null)
                .putString("printerAddress", if (options.hasKey("printerAddress") && !options.isNull("printerAddress")) options.getString("printerAddress") else null)
                .putInt("paperWidth", if (options.hasKey("paperWidth") && !options.isNull("paperWidth")) options.getInt("paperWidth") else 32)
                .putBoolean("enabled", !options.hasKey("enabled") || options.isNull("enabled") || options.getBoolean("enabled"))
                .putBoolean("qrVoiceMuted", qrVoiceMuted)
                .putLong("muteUntil", muteUntil)
                .putBoolean("soundAlerts", soundAlerts)
                .putBoolean("vibrationsEnabled", vibrationsEnabled)
                .putBoolean("qrVoiceAnnouncements", qrVoiceAnnouncements)
                .putBoolean(
                    "repeatQrVoiceOnce",
                    options.hasKey("repeatQrVoiceOnce") && !options.isNull("repeatQrVoiceOnce") &&
                        options.getBoolean("repeatQrVoiceOnce"),
                )
                .putString("deviceId", if (options.hasKey("deviceId") && !options.isNull("deviceId")) options.getString("deviceId") else null)
                .putInt("sessionGeneration", if (options.hasKey("sessionGeneration") && !options.isNull("sessionGeneration")) options.getInt("sessionGeneration") else 0)
                .putString("sessionId", if (options.hasKey("sessionId") && !options.isNull("sessionId")) options.getString("sessionId") else null)
                .apply()
            // Runs after the save so that the mute, vibration and sound-alert values passed in are
            // read once the new settings are in place.
            NotificationPrintReceiver.ensureQrOrderChannel(
                reactApplicationContext,
                NotificationPrintReceiver.isFeedbackMuted(reactApplicationContext),
                NotificationPrintReceiver.areVibrationsEnabled(reactApplicationContext),
                NotificationPrintReceiver.areSoundAlertsEnabled(reactApplicationContext),
            )
            promise.resolve(Arguments.createMap().apply { putBoolean("success", true) })
        } catch (e: Exception) {
            // Any exception from reading options, writing preferences or channel setup rejects
            // with E_CONFIG. The preference edit may already have been applied when the channel
            // step fails.
            promise.reject("E_CONFIG", e.message, e)
        }
    }

    /**
     * Sync app foreground state to native SharedPreferences.
     */
    @ReactMethod
    fun setAppForeground(foreground: Boolean, promise: Promise) {
        // Stored in the same preferences file as the config from saveQrKotNativeConfig, under
        // "appForeground".
        try {
            reactApplicationContext
                .getSharedPreferences("cymeto_qr_kot_native_config", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("appForeground", foreground)
                .apply()
            // Run the BT keepalive only while the app is in foreground.
            if (foreground) startBtKeepalive() else stopBtKeepalive()
            // Resolution happens right after the keepalive is started or stopped. The first
            // keepalive check still waits for the loop's initial 8-second delay.
            promise.resolve(Arguments.createMap().apply { putBoolean("success", true) })
        } catch (e: Exception) {
            promise.reject("E_FOREGROUND", e.message, e)
        }
    }

    /**
     * Mirrors JS print outcomes into [LocalPrintRegistry].
     */
    @ReactMethod
    fun syncLocalPrintRecord(options: ReadableMap, promise: Promise) {
        // takeIf yields null when the key is absent or null, so getString is called only on a
        // present, non-null value.
        try {
            val dispatchKey = options.takeIf { it.hasKey("dispatchKey") && !it.isNull("dispatchKey") }?.getString("dispatchKey")
            val status = options.takeIf { it.hasKey("status") && !it.isNull("status") }?.getString("status")
            // Blank strings are rejected the same way as missing ones, so neither an empty
            // dispatchKey nor an empty status reaches the registry.
            if (dispatchKey.isNullOrBlank() || status.isNullOrBlank()) {
                promise.reject("E_ARG", "dispatchKey and status are required")
                return
            }
            val printJobId =
                options.takeIf { it.hasKey("printJobId") && !it.isNull("printJobId") }?.getString("printJobId")
            // A JS timestamp arrives as a double and is truncated to Long. When it is missing, the
            // current wall-clock time in milliseconds is used instead.
            val updatedAt =
                if (options.hasKey("updatedAt") && !options.isNull("updatedAt")) {
                    options.getDouble("updatedAt").toLong()
                } else {
                    System.currentTimeMillis()
                }
            // Only printJobId may be null here. dispatchKey and status have been proven non-blank
            // above.
            LocalPrintRegistry.syncFromJs(reactApplicationContext, dispatchKey, status, printJobId, updatedAt)
            promise.resolve(Arguments.createMap().apply { putBoolean("success", true) })
        } catch (e: Exception) {
            promise.reject("E_SYNC_PRINT", e.message, e)
        }
    }

    /**
     * Returns and clears the stored QR notification action, or null when none is pending.
     */
    @ReactMethod
    fun consumePendingQrNotificationAction(promise: Promise) {
        // Reads the same file that storePendingQrNotificationAction writes, so it returns anything
        // stored while React was not ready.
        try {
            val prefs = reactApplicationContext.getSharedPreferences(QR_NOTIF_PREFS, Context.MODE_PRIVATE)
            // The action is trimmed, and a blank value counts as nothing pending. The other four
            // fields are returned exactly as stored, nulls included.
            val action = prefs.getString("pendingAction", null)?.trim()?.takeIf { it.isNotBlank() }
            if (action == null) {
                // JS receives null, not an empty map, when no action is waiting.
                promise.resolve(null)
                return
            }
            // The keys mirror the event payload built by emitQrNotificationActionIfReady, so JS
            // can treat a consumed action like an emitted one.
            val map = Arguments.createMap().apply {
                putString("action", action)
                putString("orderId", prefs.getString("pendingOrderId", null))
                putString("printJobId", prefs.getString("pendingPrintJobId", null))
                putString("kotPayload", prefs.getString("pendingKotPayload", null))
                putString("tableName", prefs.getString("pendingTableName", null))
            }
            // All five keys are cleared after the map is built, so a second call right after
            // returns null rather than the same action again.
            prefs.edit()
                .remove("pendingAction")
                .remove("pendingOrderId")
                .remove("pendingPrintJobId")
                .remove("pendingKotPayload")
                .remove("pendingTableName")
                .apply()
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("E_PENDING_NOTIF", e.message, e)
        }
    }

    /**
     * Starts QrKotPrintForegroundService with the order details from JS as intent extras. The
     * promise resolves once the service start request has been made, not when printing finishes.
     */
    @ReactMethod
    fun startNotificationKotPrint(options: ReadableMap, promise: Promise) {
        try {
            // Holds a wake lock under the tag "js-notification-print" with the value 90_000L
            // before the service is started.
            NotificationPrintReceiver.holdWakeLock(
                reactApplicationContext,
                "js-notification-print",
                90_000L,
            )

            // reason falls back to "js_notification_print". orderId, printJobId and kotPayload
            // become extras only when present and non-null, so the service finds them absent
            // rather than set to null. No tableName is forwarded.
            val intent = Intent(reactApplicationContext, QrKotPrintForegroundService::class.java).apply {
                putExtra("reason", if (options.hasKey("reason") && !options.isNull("reason")) options.getString("reason") else "js_notification_print")
                if (options.hasKey("orderId") && !options.isNull("orderId")) {
                    putExtra("orderId", options.getString("orderId"))
                }
                if (options.hasKey("printJobId") && !options.isNull("printJobId")) {
                    putExtra("printJobId", options.getString("printJobId"))
                }
                if (options.hasKey("kotPayload") && !options.isNull("kotPayload")) {
                    putExtra("kotPayload", options.getString("kotPayload"))
                }
            }

            // On API 26 and above, starting a service from the background requires
            // startForegroundService. The service is then expected to call startForeground shortly
            // after it starts, as the platform requires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactApplicationContext.startForegroundService(intent)
            } else {
                reactApplicationContext.startService(intent)
            }

            promise.resolve(Arguments.createMap().apply { putBoolean("success", true) })
        } catch (e: Exception) {
            promise.reject("E_NOTIFICATION_PRINT", e.message, e)
        }
    }

    /**
     * Called from the queue's status notifier, which may run on any thread. The map is built on
     * that thread and only the emit is posted to the UI queue. It uses this module's own context,
     * not the companion reference.
     */
    private fun emitQueueStatus(outstanding: Int, busy: Boolean) {
        val map = Arguments.createMap().apply {
            putInt("outstanding", outstanding)
            putBoolean("busy", busy)
        }
        reactContext.runOnUiQueueThread {
            try {
                // When no React instance is active, the status update is simply dropped. No retry
                // or buffering happens.
                if (reactContext.hasActiveReactInstance()) {
                    reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit(QUEUE_EVENT, map)
                }
            } catch (e: Exception) {
                Log.w(TAG, "emitQueueStatus", e)
            }
        }
    }

    /**
     * Recursively converts org.json values into React bridge arrays. Nested objects and arrays
     * recurse, and Int and Boolean keep their types. Long becomes a double because WritableArray
     * has no long type. Values above 2^53 then lose precision, for example 9007199254740993
     * becomes 9007199254740992. Any other type is sent as its toString() text.
     */
    internal fun jsonArrayToWritableArray(arr: JSONArray): WritableArray {
        val out = Arguments.createArray()
        for (i in 0 until arr.length()) {
            when (val v = arr.opt(i)) {
                is JSONObject -> out.pushMap(jsonObjectToWritableMap(v))
                is JSONArray -> out.pushArray(jsonArrayToWritableArray(v))
                // opt returns JSONObject.NULL for a JSON null and null for a missing index. Both
                // become a bridge null, so the output keeps the same length as the input.
                JSONObject.NULL, null -> out.pushNull()
                is String -> out.pushString(v)
                is Boolean -> out.pushBoolean(v)
                is Int -> out.pushInt(v)
                is Long -> out.pushDouble(v.toDouble())
                is Double -> out.pushDouble(v)
                else -> out.pushString(v.toString())
            }
        }
        // Used by getPairedDevices and discoverDevices to convert the JSONArray from
        // btManager.getPairedDevices.
        return out
    }

    /**
     * The object counterpart of jsonArrayToWritableArray, with the same type rules, including Long
     * to double and other types to strings. The two functions recurse into each other for nested
     * values.
     */
    private fun jsonObjectToWritableMap(o: JSONObject): WritableMap {
        val m = Arguments.createMap()
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // Guards o.get, which throws for a missing key. A key the iterator yields is normally
            // present, so this only skips keys that vanished during iteration.
            if (!o.has(k)) continue
            when (val v = o.get(k)) {
                is JSONObject -> m.putMap(k, jsonObjectToWritableMap(v))
                is JSONArray -> m.putArray(k, jsonArrayToWritableArray(v))
                // o.get returns JSONObject.NULL rather than Kotlin null for JSON nulls, so that
                // sentinel is the only null case this branch needs.
                JSONObject.NULL -> m.putNull(k)
                is String -> m.putString(k, v)
                is Boolean -> m.putBoolean(k, v)
                is Int -> m.putInt(k, v)
                is Long -> m.putDouble(k, v.toDouble())
                is Double -> m.putDouble(k, v)
                else -> m.putString(k, v.toString())
            }
        }
        // Keys are copied in the order the JSONObject iterator yields them.
        return m
    }

    /**
     * Parse items from React Native ReadableArray to EscPosEngine.BillItem list.
     */
    private fun parseItems(arr: ReadableArray?): List<EscPosEngine.BillItem> {
        // A null or empty array gives an empty list, which every caller treats as "items required"
        // and rejects.
        if (arr == null || arr.size() == 0) return emptyList()
        val list = mutableListOf<EscPosEngine.BillItem>()
        for (i in 0 until arr.size()) {
            // Entries that are not maps are skipped silently, so the result can be shorter than
            // the input, down to empty when no entry is a map.
            if (arr.getType(i) != ReadableType.Map) continue
            val obj = arr.getMap(i) ?: continue
            // "quantity" wins over "qty". If neither is present and non-null, the quantity
            // defaults to 1.
            val qty = when {
                obj.hasKey("quantity") && !obj.isNull("quantity") -> obj.getInt("quantity")
                obj.hasKey("qty") && !obj.isNull("qty") -> obj.getInt("qty")
                else -> 1
            }
            // Missing fields get defaults: name "Item", price 0.0, notes "". For example, {qty: 2,
            // price: 50} becomes BillItem("Item", 2, 50.0, "").
            list.add(
                EscPosEngine.BillItem(
                    name = if (obj.hasKey("name") && !obj.isNull("name")) obj.getString("name") ?: "Item" else "Item",
                    quantity = qty,
                    price = if (obj.hasKey("price") && !obj.isNull("price")) obj.getDouble("price") else 0.0,
                    notes = if (obj.hasKey("notes") && !obj.isNull("notes")) obj.getString("notes") ?: "" else ""
                )
            )
        }
        return list
    }

    /**
     * Returns null for a null map. Otherwise each amount defaults to 0.0 and gstPercent to 5.0
     * when missing or null. For example, {cgst: 2.5, sgst: 2.5} gives taxable 0.0, totalGst 0.0
     * and gstPercent 5.0.
     */
    private fun parseGstBreakdown(map: ReadableMap?): GstBreakdown? {
        if (map == null) return null
        return try {
            GstBreakdown(
                taxable = if (map.hasKey("taxable") && !map.isNull("taxable")) map.getDouble("taxable") else 0.0,
                cgst = if (map.hasKey("cgst") && !map.isNull("cgst")) map.getDouble("cgst") else 0.0,
                sgst = if (map.hasKey("sgst") && !map.isNull("sgst")) map.getDouble("sgst") else 0.0,
                igst = if (map.hasKey("igst") && !map.isNull("igst")) map.getDouble("igst") else 0.0,
                totalGst = if (map.hasKey("totalGst") && !map.isNull("totalGst")) map.getDouble("totalGst") else 0.0,
                gstPercent = if (map.hasKey("gstPercent") && !map.isNull("gstPercent")) map.getDouble("gstPercent") else 5.0
            )
        } catch (_: Exception) { null }
    }

    /**
     * Runs [block] on the React UI queue thread, rejecting [promise] if it throws.
     */
    private fun resolvePromiseOnUi(promise: Promise, block: () -> Unit) {
        // Queue completion callbacks arrive off the React UI thread. This moves promise settlement
        // onto it. An exception thrown by block rejects with E_PRINT, so a callback that crashes
        // still settles the promise.
        reactContext.runOnUiQueueThread {
            try {
                block()
            } catch (e: Exception) {
                promise.reject("E_PRINT", e.message, e)
            }
        }
    }

    // ─── Bluetooth Device Methods ──────────────────────────────────────────

    /** Lists bonded devices; requires the Bluetooth connect permission. */
    @ReactMethod
    fun getPairedDevices(promise: Promise) {
        // The permission is checked first, so a missing Bluetooth connect permission gets its own
        // E_BT_PERM code that JS can tell apart from a listing failure.
        try {
            if (!btManager.hasBluetoothConnectPermission()) {
                promise.reject(
                    "E_BT_PERM",
                    "Bluetooth permission denied. Allow Bluetooth / Nearby devices for CYMETO in Settings, then try again.",
                )
                return
            }
            // The bonded-device list comes back as a JSONArray and is converted to a bridge array
            // under "devices".
            val devices = btManager.getPairedDevices()
            val result = Arguments.createMap().apply {
                putArray("devices", jsonArrayToWritableArray(devices))
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("E_BT_LIST", e.message, e)
        }
    }

    /**
     * Disconnects all pooled printer sockets, waits briefly, then returns the bonded device list.
     */
    @ReactMethod
    fun discoverDevices(promise: Promise) {
        // Adapter availability is checked synchronously, so a device without Bluetooth rejects at
        // once without starting a coroutine.
        if (!btManager.isAvailable()) {
            promise.reject("E_BT", "Bluetooth adapter not available")
            return
        }
        scope.launch(Dispatchers.IO) {
            try {
                // Closes every pooled socket, not only idle ones, before the device list is read.
                connectionPool.disconnectAll()
                delay(400)
                // The device list is read and the promise resolved on the main dispatcher, after
                // the IO-side disconnect and wait.
                withContext(Dispatchers.Main) {
                    val devices = btManager.getPairedDevices()
                    promise.resolve(Arguments.createMap().apply {
                        putArray("devices", jsonArrayToWritableArray(devices))
                    })
                }
            } catch (e: Exception) {
                // One catch covers the disconnect, the wait and the listing, so any failure
                // rejects with E_BT_DISCOVER.
                promise.reject("E_BT_DISCOVER", e.message, e)
            }
        }
    }

    @ReactMethod
    fun isBluetoothEnabled(promise: Promise) {
        // Both values are read with no permission check and no try block, unlike getPairedDevices.
        // "available" reports whether an adapter exists, and "enabled" whether it is switched on.
        val result = Arguments.createMap().apply {
            putBoolean("enabled", btManager.isBluetoothEnabled())
            putBoolean("available", btManager.isAvailable())
        }
        promise.resolve(result)
    }

    /** Opens the system Bluetooth settings. */
    @ReactMethod
    fun openBluetoothSettings(promise: Promise) {
        try {
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                // NEW_TASK is required because the activity is started from an application
                // context, not from an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactApplicationContext.startActivity(intent)
            promise.resolve(Arguments.createMap().apply { putBoolean("opened", true) })
        } catch (e: Exception) {
            promise.reject("E_BT_SETTINGS", e.message, e)
        }
    }

    // ─── Connection Pool Methods ───────────────────────────────────────────

    /**
     * Pre-connect to a printer and add to the connection pool.
     *
     * @param address printer Bluetooth address
     */
    @ReactMethod
    fun connect(address: String, promise: Promise) {
        // The blank check runs before any coroutine starts. A blank address rejects right away
        // with E_ARG.
        if (address.isBlank()) {
            promise.reject("E_ARG", "address is required")
            return
        }

        scope.launch(Dispatchers.IO) {
            try {
                // The connection runs on IO. A failed Result rejects with its exception message,
                // or "Connection failed" when there is none. Both paths use the code E_CONN.
                val result = connectionPool.ensureConnection(address)
                if (result.isSuccess) {
                    promise.resolve(Arguments.createMap().apply {
                        putBoolean("connected", true)
                        putString("address", address)
                        // The pool size is read after the connect, so it includes the printer just
                        // connected.
                        putInt("poolSize", connectionPool.size)
                    })
                } else {
                    promise.reject("E_CONN", result.exceptionOrNull()?.message ?: "Connection failed")
                }
            } catch (e: Exception) {
                promise.reject("E_CONN", e.message, e)
            }
        }
    }

    /**
     * Disconnect and remove a printer from the connection pool.
     */
    @ReactMethod
    fun disconnect(address: String?, promise: Promise) {
        scope.launch(Dispatchers.IO) {
            try {
                // A null or blank address disconnects every pooled printer. JS can pass null to
                // close everything.
                if (address.isNullOrBlank()) {
                    connectionPool.disconnectAll()
                } else {
                    connectionPool.disconnect(address)
                }
                // Resolves with disconnected true whenever no exception is thrown, and reports the
                // pool size read after the disconnect.
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("disconnected", true)
                    putInt("poolSize", connectionPool.size)
                })
            } catch (e: Exception) {
                promise.reject("E_DISCONN", e.message, e)
            }
        }
    }

    /**
     * Get the current pool status (all connected printers).
     */
    @ReactMethod
    fun getPoolStatus(promise: Promise) {
        try {
            // Each status entry is an untyped map. A missing or wrongly typed address becomes "",
            // and a missing or wrongly typed connected flag becomes false.
            val status = connectionPool.getPoolStatus()
            val arr = Arguments.createArray()
            status.forEach { statusMap ->
                arr.pushMap(Arguments.createMap().apply {
                    putString("address", statusMap["address"] as? String ?: "")
                    putBoolean("connected", statusMap["connected"] as? Boolean ?: false)
                })
            }
            // The pool and queue counters are read at call time, so they are a snapshot that later
            // queue progress does not update.
            promise.resolve(Arguments.createMap().apply {
                putArray("connections", arr)
                putInt("poolSize", connectionPool.size)
                putInt("queueOutstanding", printQueue.outstanding)
                putBoolean("queueBusy", printQueue.isBusy)
            })
        } catch (e: Exception) {
            promise.reject("E_STATUS", e.message, e)
        }
    }

    // ─── Print Methods ─────────────────────────────────────────────────────

    /** Prints a simple ESC/POS test page. */
    @ReactMethod
    fun printSimpleTest(options: ReadableMap, promise: Promise) {
        // The address is read and checked before the try block. A missing or blank address rejects
        // with E_ARG without building any bytes.
        val address = options.getString("address")
        if (address.isNullOrBlank()) {
            promise.reject("E_ARG", "address is required")
            return
        }
        // Paper width defaults to 32 characters and goes through normalizePaperWidthChars before
        // the engine is built.
        val paperWidth = if (options.hasKey("paperWidth") && !options.isNull("paperWidth")) {
            options.getInt("paperWidth")
        } else 32

        try {
            val engine = EscPosEngine(normalizePaperWidthChars(paperWidth))
            val bytes = engine.buildSimpleTest()
            // Enqueued with 2 retries. The callback settles the promise on the UI queue thread:
            // success true on success, or E_PRINT with the failure message.
            printQueue.enqueue(bytes, address, 2) { result ->
                resolvePromiseOnUi(promise) {
                    if (result.isSuccess) {
                        promise.resolve(Arguments.createMap().apply { putBoolean("success", true) })
                    } else {
                        promise.reject("E_PRINT", result.exceptionOrNull()?.message ?: "Test print failed")
                    }
                }
            }
        } catch (e: Exception) {
            // Catches failures while building or enqueuing the bytes. A failed print itself is
            // reported through the queue callback instead.
            promise.reject("E_PRINT", e.message, e)
        }
    }

    /**
     * Print bill / receipt externally on Android.
     *
     * @param options {
     *   address: string,           // Printer address
     *   paperWidth: number,        // characters per line
     *   shopName: string,
     *   items: Array<{ name, quantity, price }>,
     *   totalAmount: number,
     *   tableName?: string,
     *   orderNumber?: string,
     *   dateTime?: string,
     *   gstNumber?: string,
     *   address_line?: string,
     *   phone?: string
     * }
     */
    @ReactMethod
    fun printBill(options: ReadableMap, promise: Promise) {
        // The printer address is under "address". The shop's street address comes from
        // "address_line" and is passed to buildBill as its address parameter.
        val address = options.getString("address")
        if (address.isNullOrBlank()) {
            promise.reject("E_ARG", "address is required")
            return
        }

        try {
            val paperWidth = if (options.hasKey("paperWidth") && !options.isNull("paperWidth")) {
                options.getInt("paperWidth")
            } else 32

            // The shop name is taken from shopName first, then restaurantName, then "CYMETO POS".
            val shopName = options.getString("shopName")
                ?: options.getString("restaurantName")
                ?: "CYMETO POS"

            // Items are parsed before anything else is built. Entries that are not maps are
            // dropped, and if none remain the call rejects before any bytes are made.
            val items = parseItems(options.getArray("items"))

            if (items.isEmpty()) {
                promise.reject("E_ARG", "items array is required and must not be empty")
                return
            }

            // A missing or null totalAmount becomes 0.0. It is not computed from the items here.
            val totalAmount = if (options.hasKey("totalAmount") && !options.isNull("totalAmount")) {
                options.getDouble("totalAmount")
            } else 0.0

            // The breakdown is parsed only when the value is a map. A value of any other type, or
            // an unparsable map, leaves gstBreakdown null.
            val gstBreakdown = if (options.hasKey("gstBreakdown") && options.getType("gstBreakdown") == ReadableType.Map) {
                parseGstBreakdown(options.getMap("gstBreakdown"))
            } else null

            val engine = EscPosEngine(normalizePaperWidthChars(paperWidth))
            // Left null when absent, so buildBill receives no logo width override.
            val logoMaxWidthDots = if (options.hasKey("logoMaxWidthDots") && !options.isNull("logoMaxWidthDots")) {
                options.getInt("logoMaxWidthDots")
            } else null
            // Left null when absent, so buildBill receives no QR module size override.
            val reviewQrModuleSize = if (options.hasKey("reviewQrModuleSize") && !options.isNull("reviewQrModuleSize")) {
                options.getInt("reviewQrModuleSize")
            } else null
            // The optional strings are gated only by hasKey, so an explicit JS null arrives as
            // null, the same as a missing key. isReprint is true only for a real boolean true: a
            // string or a number counts as false. reprintLabel is forwarded only when isReprint is
            // true and the key exists.
            val bytes = engine.buildBill(
                shopName = shopName,
                items = items,
                totalAmount = totalAmount,
                orderNumber = if (options.hasKey("orderNumber")) options.getString("orderNumber") else null,
                dateTime = if (options.hasKey("dateTime")) options.getString("dateTime") else null,
                orderType = if (options.hasKey("orderType")) options.getString("orderType") else null,
                tableName = if (options.hasKey("tableName")) options.getString("tableName") else null,
                gstNumber = if (options.hasKey("gstNumber")) options.getString("gstNumber") else null,
                fssaiNumber = if (options.hasKey("fssaiNumber")) options.getString("fssaiNumber") else null,
                address = if (options.hasKey("address_line")) options.getString("address_line") else null,
                phone = if (options.hasKey("phone")) options.getString("phone") else null,
                logoUrl = if (options.hasKey("logoUrl")) options.getString("logoUrl") else null,
                logoMaxWidthDots = logoMaxWidthDots,
                gstBreakdown = gstBreakdown,
                reviewQrUrl = if (options.hasKey("reviewQrUrl")) options.getString("reviewQrUrl") else null,
                reviewQrModuleSize = reviewQrModuleSize,
                receiptTypeLabel = if (options.hasKey("receiptTypeLabel")) options.getString("receiptTypeLabel") else null,
                isReprint = options.hasKey("isReprint") && !options.isNull("isReprint") &&
                    options.getType("isReprint") == ReadableType.Boolean && options.getBoolean("isReprint"),
                reprintLabel = if (options.hasKey("isReprint") && !options.isNull("isReprint") &&
                    options.getType("isReprint") == ReadableType.Boolean && options.getBoolean("isReprint") &&
                    options.hasKey("reprintLabel")
                ) options.getString("reprintLabel") else null,
                cashierName = if (options.hasKey("cashierName")) options.getString("cashierName") else null,
                kotNumber = if (options.hasKey("kotNumber")) options.getString("kotNumber") else null,
                customerName = if (options.hasKey("customerName")) options.getString("customerName") else null,
                customerPhone = if (options.hasKey("customerPhone")) options.getString("customerPhone") else null,
                welcomeMessage = if (options.hasKey("welcomeMessage")) options.getString("welcomeMessage") else null,
                thankYouMessage = if (options.hasKey("thankYouMessage")) options.getString("thankYouMessage") else null,
            )

            // Logs the item count, total and printer address at debug level.
            Log.d(TAG, "printBill: ${items.size} items, total=$totalAmount, printer=$address")

            // Bills get no retries (retries = 0), where the test print gets 2.
            printQueue.enqueue(bytes, address, 0) { result ->
                resolvePromiseOnUi(promise) {
                    // Success resolves with success true. A failure rejects with E_PRINT and the
                    // queue's message, or "Print failed".
                    if (result.isSuccess) {
                        promise.resolve(Arguments.createMap().apply { putBoolean("success", true) })
                    } else {
                        promise.reject("E_PRINT", result.exceptionOrNull()?.message ?: "Print failed")
                    }
                }
            }

        } catch (e: Exception) {
            // Catches errors from parsing options, building the bill or enqueuing it.
            promise.reject("E_PRINT", e.message, e)
        }
    }

    /**
     * Print KOT (Kitchen Order Ticket) externally on Android.
     *
     * @param options {
     *   address: string,           // Printer address
     *   paperWidth: number,        // characters per line
     *   items: Array<{ name, quantity, notes? }>,
     *   orderNumber?: string,
     *   tableName?: string,
     *   tokenNumber?: string
     * }
     */
    @ReactMethod
    fun printKOT(options: ReadableMap, promise: Promise) {
        // The address is validated before the try block, as in printBill. A missing or blank
        // address rejects with E_ARG.
        val address = options.getString("address")
        if (address.isNullOrBlank()) {
            promise.reject("E_ARG", "address is required")
            return
        }

        try {
            val paperWidth = if (options.hasKey("paperWidth") && !options.isNull("paperWidth")) {
                options.getInt("paperWidth")
            } else 32

            // An empty list after parsing, including one where every entry was not a map, rejects
            // before the engine is created.
            val items = parseItems(options.getArray("items"))
            if (items.isEmpty()) {
                promise.reject("E_ARG", "items array is required and must not be empty")
                return
            }

            // The width is normalized here, at engine construction. printMultiKOT normalizes it
            // while parsing each job instead.
            val engine = EscPosEngine(normalizePaperWidthChars(paperWidth))
            // Optional strings are gated by hasKey only, so an explicit null is passed through as
            // null.
            val bytes = engine.buildKOT(
                items = items,
                orderNumber = if (options.hasKey("orderNumber")) options.getString("orderNumber") else null,
                tableName = if (options.hasKey("tableName")) options.getString("tableName") else null,
                tokenNumber = if (options.hasKey("tokenNumber")) options.getString("tokenNumber") else null,
                customerName = if (options.hasKey("customerName")) options.getString("customerName") else null,
                extensionNo = if (options.hasKey("extensionNo") && !options.isNull("extensionNo")) {
                    // Values that are zero or negative become null. For example, 0 becomes null
                    // and 3 stays 3.
                    options.getInt("extensionNo").takeIf { it > 0 }
                } else {
                    null
                },
                customerNotes = if (options.hasKey("customerNotes")) options.getString("customerNotes") else null,
            )

            // Logs the item count and printer address.
            Log.d(TAG, "printKOT: ${items.size} items, printer=$address")

            // KOTs get one retry and a printer status check first, unlike bills and tests.
            // printMultiKOT does the same.
            printQueue.enqueue(bytes, address, 1, true) { result ->
                resolvePromiseOnUi(promise) {
                    // Success resolves with success true. A failure rejects with E_PRINT and the
                    // queue's message, or "KOT print failed".
                    if (result.isSuccess) {
                        promise.resolve(Arguments.createMap().apply { putBoolean("success", true) })
                    } else {
                        promise.reject("E_PRINT", result.exceptionOrNull()?.message ?: "KOT print failed")
                    }
                }
            }

        } catch (e: Exception) {
            promise.reject("E_PRINT", e.message, e)
        }
    }

    /**
     * Print multiple KOT jobs to multiple printers.
     *
     * @param options {
     *   jobs: Array<{
     *     address: string,
     *     paperWidth: number,
     *     items: Array<{ name, quantity, notes? }>,
     *     orderNumber?: string,
     *     tableName?: string,
     *     tokenNumber?: string
     *   }>
     * }
     */
    @ReactMethod
    fun printMultiKOT(options: ReadableMap, promise: Promise) {
        // A null jobs array and an empty one reject with different messages, so JS can tell them
        // apart.
        val jobsArr = options.getArray("jobs")
        if (jobsArr == null) {
            promise.reject("E_ARG", "jobs array is required")
            return
        }
        if (jobsArr.size() == 0) {
            promise.reject("E_ARG", "jobs array must not be empty")
            return
        }

        // Every job is parsed into a KotJobSpec before anything is enqueued. An exception while
        // parsing therefore rejects before any ticket prints.
        try {
            val jobList = mutableListOf<KotJobSpec>()
            // Invalid jobs are skipped silently: entries that are not maps, a missing or blank
            // address, or no parsable items. For each job only the address, width, order number,
            // table name, token number and items are kept.
            for (i in 0 until jobsArr.size()) {
                if (jobsArr.getType(i) != ReadableType.Map) continue
                val jobObj = jobsArr.getMap(i) ?: continue
                val addr = jobObj.getString("address") ?: continue
                if (addr.isBlank()) continue
                // Normalized here, so the engine below receives the width already normalized.
                val pw = normalizePaperWidthChars(
                    if (jobObj.hasKey("paperWidth") && !jobObj.isNull("paperWidth")) jobObj.getInt("paperWidth") else 32
                )
                val items = parseItems(jobObj.getArray("items"))
                if (items.isEmpty()) continue

                jobList.add(KotJobSpec(
                    address = addr,
                    paperWidth = pw,
                    orderNumber = if (jobObj.hasKey("orderNumber")) jobObj.getString("orderNumber") else null,
                    tableName = if (jobObj.hasKey("tableName")) jobObj.getString("tableName") else null,
                    tokenNumber = if (jobObj.hasKey("tokenNumber")) jobObj.getString("tokenNumber") else null,
                    items = items
                ))
            }

            // Counts only the valid jobs. The promise settles once that many queue callbacks have
            // arrived. For example, with 3 jobs of which one has a blank address, expected is 2,
            // and one success plus one failure gives success false, succeeded 1 and failed 1.
            val expected = jobList.size
            // When every job was skipped, the call rejects instead of waiting for callbacks that
            // would never come.
            if (expected == 0) {
                promise.reject("E_ARG", "No valid KOT jobs")
                return
            }
            // A synchronized list plus the synchronized block below makes the add and the size
            // check one step. Exactly one callback sees the size reach expected, so the promise is
            // settled once.
            val results = Collections.synchronizedList(mutableListOf<Pair<String, Boolean>>())
            jobList.forEach { spec ->
                val engine = EscPosEngine(spec.paperWidth)
                val bytes = engine.buildKOT(
                    items = spec.items,
                    orderNumber = spec.orderNumber,
                    tableName = spec.tableName,
                    tokenNumber = spec.tokenNumber,
                )
                // Each job gets 1 retry and the extra boolean flag, the same settings as printKOT.
                // Jobs are enqueued in list order.
                printQueue.enqueue(bytes, spec.address, 1, true) { r ->
                    synchronized(results) {
                        results.add(spec.address to r.isSuccess)
                        // Fires only on the final callback. Earlier callbacks just record their
                        // result.
                        if (results.size == expected) {
                            resolvePromiseOnUi(promise) {
                                // A partial failure still resolves, with success false, instead of
                                // rejecting. JS must read the counts to learn which part failed.
                                val allOk = results.all { it.second }
                                promise.resolve(Arguments.createMap().apply {
                                    putBoolean("success", allOk)
                                    putInt("total", expected)
                                    putInt("succeeded", results.count { it.second })
                                    putInt("failed", results.count { !it.second })
                                })
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Catches failures while parsing, building or enqueuing. Jobs enqueued before such a
            // failure stay in the queue.
            promise.reject("E_PRINT", e.message, e)
        }
    }

    // ─── Receipt PNG preview ───

    @ReactMethod
    fun previewBill(options: ReadableMap, promise: Promise) {
        // Parses the same bill options as printBill, minus the printer address, and returns a
        // rendered PNG instead of printing. The defaults are the same: width 32, total 0.0, and
        // GST only from a map.
        try {
            val paperWidth = if (options.hasKey("paperWidth") && !options.isNull("paperWidth")) {
                options.getInt("paperWidth")
            } else {
                32
            }
            val shopName = options.getString("shopName")
                ?: options.getString("restaurantName")
                ?: "CYMETO POS"
            // An empty item list rejects with E_ARG, as in printBill.
            val items = parseItems(options.getArray("items"))
            if (items.isEmpty()) {
                promise.reject("E_ARG", "items array is required and must not be empty")
                return
            }
            val totalAmount = if (options.hasKey("totalAmount") && !options.isNull("totalAmount")) {
                options.getDouble("totalAmount")
            } else {
                0.0
            }
            // A value that is not a map is ignored, and an unparsable map gives null, as in
            // printBill.
            val gstBreakdown = if (options.hasKey("gstBreakdown") && options.getType("gstBreakdown") == ReadableType.Map) {
                parseGstBreakdown(options.getMap("gstBreakdown"))
            } else {
                null
            }
            val logoMaxWidthDots = if (options.hasKey("logoMaxWidthDots") && !options.isNull("logoMaxWidthDots")) {
                options.getInt("logoMaxWidthDots")
            } else {
                null
            }
            val reviewQrModuleSize = if (options.hasKey("reviewQrModuleSize") && !options.isNull("reviewQrModuleSize")) {
                options.getInt("reviewQrModuleSize")
            } else {
                null
            }
            // Unlike printBill, reprintLabel is passed whenever the key exists, whatever isReprint
            // is. The other fields follow printBill's hasKey-only rules.
            val result = ReceiptPreview.previewBill(
                paperWidthChars = normalizePaperWidthChars(paperWidth),
                shopName = shopName,
                items = items,
                totalAmount = totalAmount,
                orderNumber = if (options.hasKey("orderNumber")) options.getString("orderNumber") else null,
                dateTime = if (options.hasKey("dateTime")) options.getString("dateTime") else null,
                orderType = if (options.hasKey("orderType")) options.getString("orderType") else null,
                tableName = if (options.hasKey("tableName")) options.getString("tableName") else null,
                gstNumber = if (options.hasKey("gstNumber")) options.getString("gstNumber") else null,
                fssaiNumber = if (options.hasKey("fssaiNumber")) options.getString("fssaiNumber") else null,
                address = if (options.hasKey("address_line")) options.getString("address_line") else null,
                phone = if (options.hasKey("phone")) options.getString("phone") else null,
                logoUrl = if (options.hasKey("logoUrl")) options.getString("logoUrl") else null,
                logoMaxWidthDots = logoMaxWidthDots,
                gstBreakdown = gstBreakdown,
                reviewQrUrl = if (options.hasKey("reviewQrUrl")) options.getString("reviewQrUrl") else null,
                reviewQrModuleSize = reviewQrModuleSize,
                receiptTypeLabel = if (options.hasKey("receiptTypeLabel")) options.getString("receiptTypeLabel") else null,
                isReprint = options.hasKey("isReprint") && !options.isNull("isReprint") &&
                    options.getType("isReprint") == ReadableType.Boolean && options.getBoolean("isReprint"),
                reprintLabel = if (options.hasKey("reprintLabel")) options.getString("reprintLabel") else null,
                cashierName = if (options.hasKey("cashierName")) options.getString("cashierName") else null,
                kotNumber = if (options.hasKey("kotNumber")) options.getString("kotNumber") else null,
                customerName = if (options.hasKey("customerName")) options.getString("customerName") else null,
                customerPhone = if (options.hasKey("customerPhone")) options.getString("customerPhone") else null,
                welcomeMessage = if (options.hasKey("welcomeMessage")) options.getString("welcomeMessage") else null,
                thankYouMessage = if (options.hasKey("thankYouMessage")) options.getString("thankYouMessage") else null,
            )
            // The image goes to JS as base64 text with its pixel size and render time.
            val ret = Arguments.createMap().apply {
                putString("pngBase64", result.pngBase64)
                putInt("width", result.width)
                putInt("height", result.height)
                putDouble("renderMs", result.renderMs)
            }
            // The bitmap is recycled right after its data has been copied into the map, freeing
            // its pixel memory now. It is not used after this point.
            if (!result.bitmap.isRecycled) result.bitmap.recycle()
            promise.resolve(ret)
        } catch (e: Exception) {
            promise.reject("E_PREVIEW", e.message, e)
        }
    }

    @ReactMethod
    fun previewKOT(options: ReadableMap, promise: Promise) {
        // Renders a kitchen ticket PNG from the same options printKOT reads, with width 32 by
        // default.
        try {
            val paperWidth = if (options.hasKey("paperWidth") && !options.isNull("paperWidth")) {
                options.getInt("paperWidth")
            } else {
                32
            }
            // An empty item list rejects with E_ARG, as in printKOT.
            val items = parseItems(options.getArray("items"))
            if (items.isEmpty()) {
                promise.reject("E_ARG", "items array is required and must not be empty")
                return
            }
            // extensionNo is passed as given, zero and negative values included, whereas printKOT
            // turns those into null.
            val result = ReceiptPreview.previewKot(
                paperWidthChars = normalizePaperWidthChars(paperWidth),
                items = items,
                orderNumber = if (options.hasKey("orderNumber")) options.getString("orderNumber") else null,
                tableName = if (options.hasKey("tableName")) options.getString("tableName") else null,
                tokenNumber = if (options.hasKey("tokenNumber")) options.getString("tokenNumber") else null,
                customerName = if (options.hasKey("customerName")) options.getString("customerName") else null,
                extensionNo = if (options.hasKey("extensionNo") && !options.isNull("extensionNo")) {
                    options.getInt("extensionNo")
                } else {
                    null
                },
                customerNotes = if (options.hasKey("customerNotes")) options.getString("customerNotes") else null,
            )
            // The result has the same shape as previewBill's: base64 PNG, width, height and
            // renderMs.
            val ret = Arguments.createMap().apply {
                putString("pngBase64", result.pngBase64)
                putInt("width", result.width)
                putInt("height", result.height)
                putDouble("renderMs", result.renderMs)
            }
            // Recycled once the base64 copy exists, as in previewBill.
            if (!result.bitmap.isRecycled) result.bitmap.recycle()
            promise.resolve(ret)
        } catch (e: Exception) {
            promise.reject("E_PREVIEW", e.message, e)
        }
    }

    // ─── Render Pipeline Mode ──────────────────────────────────────────────

    /** Sets the print render mode and the matching Unicode render mode. */
    @ReactMethod
    fun setPrintRenderMode(mode: String, promise: Promise) {
        // Sets the print pipeline mode and the matching Unicode render mode together, so both stay
        // in step. The result reports both mode names.
        try {
            val parsed = PrintPipelineConfig.parse(mode)
            PrintPipelineConfig.setMode(parsed)
            // Because this when is an expression over the enum, it must cover every
            // PrintRenderMode. Adding a mode fails to compile until a mapping is added here.
            val unicodeMode = when (parsed) {
                PrintRenderMode.LEGACY_ASCII_ONLY -> RenderMode.TEXT_ONLY
                PrintRenderMode.UNICODE_BITMAP -> RenderMode.AUTO_BITMAP_FOR_UNICODE
                PrintRenderMode.AUTO -> RenderMode.AUTO
            }
            // copy changes only renderMode and keeps every other Unicode setting.
            UnicodePrintRuntime.updateConfig(
                UnicodePrintRuntime.config.copy(renderMode = unicodeMode),
            )
            promise.resolve(
                Arguments.createMap().apply {
                    putString("renderMode", parsed.name)
                    putString("unicodeRenderMode", unicodeMode.name)
                },
            )
        } catch (e: Exception) {
            // PrintPipelineConfig.parse never throws: an unknown mode string falls back to AUTO.
            promise.reject("E_RENDER_MODE", e.message, e)
        }
    }

    @ReactMethod
    fun getPrintRenderMode(promise: Promise) {
        // Reads three static settings at call time. There is no try block, since nothing here
        // parses input.
        promise.resolve(
            Arguments.createMap().apply {
                putString("renderMode", PrintPipelineConfig.renderMode.name)
                putBoolean("unicodePipelineEnabled", PrintPipelineConfig.unicodePipelineEnabled())
                putBoolean("receiptLayoutEnabled", ReceiptLayoutRuntime.enabled)
            },
        )
    }

    /** Enables receipt layout rendering; refused in LEGACY_ASCII_ONLY mode. */
    @ReactMethod
    fun setReceiptLayoutEnabled(enabled: Boolean, promise: Promise) {
        try {
            // Only enabling is blocked in LEGACY_ASCII_ONLY, and disabling is always allowed. A
            // later switch to that mode through setPrintRenderMode leaves this flag as it is.
            if (enabled && PrintPipelineConfig.renderMode == PrintRenderMode.LEGACY_ASCII_ONLY) {
                // The refusal resolves, not rejects, with enabled false and a reason string. JS
                // must check the returned flag rather than rely on a catch.
                promise.resolve(
                    Arguments.createMap().apply {
                        putBoolean("enabled", false)
                        putString("reason", "blocked_in_LEGACY_ASCII_ONLY")
                    },
                )
                return
            }
            // Stored in a static runtime field, so it outlives this module instance. It is
            // reported by getPrintRenderMode.
            ReceiptLayoutRuntime.enabled = enabled
            promise.resolve(Arguments.createMap().apply { putBoolean("enabled", enabled) })
        } catch (e: Exception) {
            promise.reject("E_LAYOUT", e.message, e)
        }
    }

    @ReactMethod
    fun setUnicodeRenderMode(mode: String, promise: Promise) {
        // Same mode strings and same result shape as setPrintRenderMode.
        setPrintRenderMode(mode, promise)
    }

    @ReactMethod
    fun printUnicodeTest(options: ReadableMap, promise: Promise) {
        // The address is checked before the try block. A missing or blank address rejects with
        // E_ARG.
        val address = options.getString("address")
        if (address.isNullOrBlank()) {
            promise.reject("E_ARG", "address is required")
            return
        }
        try {
            // Defaults to 42, not the 32 used elsewhere. The width is passed to UnicodeTestCenter
            // without normalizePaperWidthChars.
            val paperWidth = if (options.hasKey("paperWidth") && !options.isNull("paperWidth")) {
                options.getInt("paperWidth")
            } else {
                42
            }
            val bytes = UnicodeTestCenter.buildEscPos(paperWidth)
            // Gets 2 retries, the same as printSimpleTest.
            printQueue.enqueue(bytes, address, 2) { result ->
                resolvePromiseOnUi(promise) {
                    if (result.isSuccess) {
                        promise.resolve(
                            Arguments.createMap().apply {
                                putBoolean("success", true)
                                // The diagnostics summary is read when the callback runs, after
                                // the print finished, and returned alongside success.
                                putString("diag", RenderDiagnostics.getLastSummary())
                            },
                        )
                    } else {
                        promise.reject("E_PRINT", result.exceptionOrNull()?.message ?: "Unicode test failed")
                    }
                }
            }
        } catch (e: Exception) {
            promise.reject("E_PRINT", e.message, e)
        }
    }

    /**
     * Order matters: the keepalive stops first so it cannot reopen sockets, then pending jobs are
     * cleared, and only then are the sockets closed.
     */
    override fun invalidate() {
        // The base class is invalidated before this module releases its own resources.
        super.invalidate()
        // The keepalive ends with the module, so a reloaded React instance leaves no loop behind.
        stopBtKeepalive()
        // Drops queued jobs before the pool is disconnected below.
        printQueue.clearPending()
        // Disconnect connections on a background thread — invalidate must not block the main thread.
        // The module's scope is cancelled once they are closed.
        scope.launch(Dispatchers.IO) {
            // Exceptions are swallowed so the completion handler still runs and the scope is
            // always cancelled.
            try { connectionPool.disconnectAll() } catch (_: Exception) { }
        }.invokeOnCompletion { scope.cancel() }
    }

    /**
     * Snapshot of one valid multi-KOT job, with the width already normalized and at least one
     * item. The list is built completely before any job is enqueued.
     */
    private data class KotJobSpec(
        val address: String,
        val paperWidth: Int,
        val orderNumber: String?,
        val tableName: String?,
        val tokenNumber: String?,
        val items: List<EscPosEngine.BillItem>,
    )
}
