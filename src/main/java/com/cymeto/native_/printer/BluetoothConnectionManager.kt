package com.cymeto.native_.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Manages Bluetooth RFCOMM connection to a thermal printer.
 * Uses Mutex for thread-safe connect/disconnect/write operations.
 * All I/O runs on Dispatchers.IO — never block the UI thread.
 *
 * Connect strategy (multi-attempt):
 * - Attempts 1 and 5: Reflection-based secure RFCOMM on channel 1
 * - Attempt 2: Secure SPP UUID
 * - Attempts 3 and 6: Reflection-based insecure RFCOMM on channel 1
 * - Attempt 4: Insecure SPP UUID
 */
class BluetoothConnectionManager(private val context: Context) {

    companion object {
        private const val TAG = "BtManager"
        private const val CONNECT_TIMEOUT_MS = 3500L
        private const val CONNECT_RETRY_DELAY_MS = 500L
        private const val CONNECT_MAX_ATTEMPTS = 6
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        // Chunked write constants
        private const val WRITE_CHUNK_SIZE = 512
        private const val WRITE_CHUNK_DELAY_MS = 20L
        private const val BOND_TIMEOUT_MS = 30_000L
    }

    /** Printer health as reported by ESC/POS status bytes. */
    enum class PrinterStatus { OK, ERROR, UNKNOWN }

    private val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter: BluetoothAdapter? = btManager?.adapter

    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var outputStream: OutputStream? = null
    @Volatile var isConnected = false
        private set
    @Volatile var connectedDeviceAddress: String? = null
        private set
    @Volatile var lastSuccessfulWriteMs: Long = 0L
        private set
    private val FRESH_WRITE_SKIP_PROBE_MS: Long = 5_000L

    /**
     * There are two separate locks. Connect and disconnect share one, while writes and status
     * queries share the other.
     */
    private val connectionMutex = Mutex()
    private val writeMutex = Mutex()

    /** Called after a successful new connection (not for cached/already-connected returns). */
    var onConnectSuccess: (() -> Unit)? = null

    fun isAvailable(): Boolean = adapter != null

    fun hasBluetoothConnectPermission(): Boolean {
        // Before API 31 there is no runtime connect permission, so this is always true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun hasBluetoothScanPermission(): Boolean {
        // From API 31 discovery needs BLUETOOTH_SCAN. Below that it needs location access: on API
        // 29 and 30 the fine grant, before that either the coarse or the fine grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    @Throws(JSONException::class)
    fun getPairedDevices(): JSONArray {
        val array = JSONArray()
        // The result is empty, not an error, when there is no adapter or no connect permission.
        if (adapter == null || !hasBluetoothConnectPermission()) return array
        adapter.bondedDevices?.forEach { device ->
            array.put(deviceToJSON(device))
        }
        return array
    }

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    /**
     * Discover nearby classic Bluetooth devices (e.g. thermal printers) via [BluetoothAdapter.startDiscovery].
     * Returns a JSON array with the same shape as [getPairedDevices].
     */
    fun discoverDevices(
        onComplete: (JSONArray) -> Unit,
        onError: (String) -> Unit,
        timeoutMs: Long = 15_000L,
    ) {
        if (adapter == null) {
            onError("Bluetooth adapter not available")
            return
        }
        if (!isBluetoothEnabled()) {
            onError("Bluetooth is disabled. Turn it on in Settings.")
            return
        }
        if (!hasBluetoothScanPermission()) {
            onError("Bluetooth scan permission not granted.")
            return
        }

        val discovered = JSONArray()
        val mainHandler = Handler(Looper.getMainLooper())
        val done = AtomicBoolean(false)
        // This plain var is shared by the posted lambdas and the receiver. All of them run on the
        // main looper, so they never touch it at the same time.
        var receiverRegistered = false

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                when (intent?.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            ?: return
                        discovered.put(deviceToJSON(device))
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        // done makes sure exactly one of onComplete and onError runs, whether the
                        // end comes from this broadcast, the timeout or a failed start.
                        if (done.compareAndSet(false, true)) {
                            Log.i(TAG, "Discovery finished, found ${discovered.length()} device(s)")
                            safeUnregister(ctx, this)
                            receiverRegistered = false
                            onComplete(discovered)
                        }
                    }
                }
            }
        }

        val discoveryFilter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }

        mainHandler.post {
            if (adapter.isDiscovering) {
                try { adapter.cancelDiscovery() } catch (_: Exception) {}
            }
            // Give the adapter a moment after cancelling before starting a new discovery.
            mainHandler.postDelayed({
                try {
                    // Discovery broadcasts come from the system Bluetooth process, so from API 33
                    // the receiver is registered with the exported flag given explicitly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ContextCompat.registerReceiver(
                            context,
                            receiver,
                            discoveryFilter,
                            ContextCompat.RECEIVER_EXPORTED,
                        )
                    } else {
                        context.registerReceiver(receiver, discoveryFilter)
                    }
                    receiverRegistered = true

                    // When startDiscovery refuses, the receiver is removed, a cancel is tried 500
                    // ms later, and after another 800 ms the receiver is registered again for a
                    // single retry.
                    if (!adapter.startDiscovery()) {
                        safeUnregister(context, receiver)
                        receiverRegistered = false
                        mainHandler.postDelayed({
                            try {
                                if (adapter.isDiscovering) adapter.cancelDiscovery()
                            } catch (_: Exception) {}
                            mainHandler.postDelayed({
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        ContextCompat.registerReceiver(
                                            context,
                                            receiver,
                                            discoveryFilter,
                                            ContextCompat.RECEIVER_EXPORTED,
                                        )
                                    } else {
                                        context.registerReceiver(receiver, discoveryFilter)
                                    }
                                    receiverRegistered = true
                                    if (!adapter.startDiscovery()) {
                                        safeUnregister(context, receiver)
                                        receiverRegistered = false
                                        if (done.compareAndSet(false, true)) {
                                            onError(
                                                "Bluetooth discovery could not start. " +
                                                    "Turn Bluetooth off and on, wait a moment, then try again.",
                                            )
                                        }
                                    }
                                } catch (e2: Exception) {
                                    Log.e(TAG, "Discovery retry failed", e2)
                                    if (done.compareAndSet(false, true)) {
                                        onError(e2.message ?: "Bluetooth discovery failed.")
                                    }
                                }
                            }, 800L)
                        }, 500L)
                    }

                    // Guard against hangs if the system never fires DISCOVERY_FINISHED.
                    mainHandler.postDelayed({
                        if (!done.compareAndSet(false, true)) return@postDelayed
                        Log.w(TAG, "Discovery timed out after ${timeoutMs}ms")
                        try { adapter.cancelDiscovery() } catch (_: Exception) {}
                        if (receiverRegistered) {
                            safeUnregister(context, receiver)
                            receiverRegistered = false
                        }
                        onComplete(discovered)
                    }, timeoutMs)
                } catch (e: Exception) {
                    Log.e(TAG, "Discovery start failed", e)
                    if (done.compareAndSet(false, true)) {
                        onError(e.message ?: "Bluetooth discovery failed.")
                    }
                }
            }, 800L)
        }
    }

    /**
     * Connect to a Bluetooth device by address.
     * Tries several socket types in turn, up to [CONNECT_MAX_ATTEMPTS] attempts.
     */
    suspend fun connect(address: String): Result<Unit> = connectionMutex.withLock {
        // The order of these three checks matters: a different device is dropped first, then a
        // live socket to the same device is reused only if the probe passes, and finally stream or
        // socket handles left behind while isConnected is false are closed so they cannot leak
        // into the new attempt.
        withContext(Dispatchers.IO) {
            try {
                if (isConnected && connectedDeviceAddress != address) {
                    disconnectInternal()
                }
                if (isConnected && connectedDeviceAddress == address) {
                    if (probeSocketAlive()) return@withContext Result.success(Unit)
                    Log.w(TAG, "Socket stale for $address — reconnecting")
                    disconnectInternal()
                }
                if (!isConnected && (socket != null || outputStream != null)) {
                    Log.w(TAG, "Closing leftover Bluetooth transport before reconnect")
                    disconnectInternal()
                }

                val device = adapter?.getRemoteDevice(address)
                    ?: return@withContext Result.failure(Exception("Device not found: $address"))

                // Ensure pairing first.
                ensureBonded(device).onFailure { bondError ->
                    cleanupConnection()
                    return@withContext Result.failure(
                        Exception(friendlyConnectError(bondError)),
                    )
                }

                var lastError: Exception? = null
                for (attempt in 1..CONNECT_MAX_ATTEMPTS) {
                    // Cancel any running discovery before connecting.
                    try {
                        adapter?.cancelDiscovery()
                    } catch (_: Exception) {}

                    val sock: BluetoothSocket = try {
                        createSocketForAttempt(device, attempt)
                    } catch (e: Exception) {
                        Log.w(TAG, "Socket create failed (attempt $attempt): ${e.message}")
                        lastError = e
                        if (attempt < CONNECT_MAX_ATTEMPTS) delay(CONNECT_RETRY_DELAY_MS)
                        continue
                    }

                    // Run connect() on its own coroutine and bound the wait with a timeout. The
                    // child hands its failure back as a Result, so a failed attempt does not cancel
                    // this scope and the next attempt still runs.
                    val connectJob = async { runCatching { sock.connect() } }
                    try {
                        // TimeoutCancellationException is itself an Exception, so its catch must
                        // stay ahead of the generic one or timeouts would be logged as plain
                        // failures. Worst case with no bonding wait is 6 × 3500 ms plus 5 × 500 ms
                        // of delays, which is 23.5 s.
                        withTimeout(CONNECT_TIMEOUT_MS) { connectJob.await().getOrThrow() }

                        // isConnected is set last so that any reader who sees it true also sees
                        // socket, outputStream and connectedDeviceAddress already filled in.
                        socket = sock
                        outputStream = sock.outputStream
                        connectedDeviceAddress = address
                        isConnected = true
                        Log.i(TAG, "Connected to $address (attempt $attempt)")
                        // This runs on an IO thread while connectionMutex is held, and the Mutex
                        // is not reentrant, so the callback must not call connect or disconnect.
                        onConnectSuccess?.invoke()
                        return@withContext Result.success(Unit)
                    } catch (e: TimeoutCancellationException) {
                        // Stop waiting: cancel the connect job and close the socket.
                        connectJob.cancel()
                        try {
                            sock.close()
                        } catch (_: Exception) {
                        }

                        lastError = IOException("Connection timed out")
                        Log.w(TAG, "Connect timeout (attempt $attempt) for $address")
                    } catch (e: Exception) {
                        try {
                            sock.close()
                        } catch (_: Exception) {
                        }
                        lastError = e
                        Log.w(TAG, "Connect failed (attempt $attempt) for $address: ${e.message}")
                    }

                    if (attempt < CONNECT_MAX_ATTEMPTS) {
                        delay(CONNECT_RETRY_DELAY_MS)
                    }
                }

                cleanupConnection()
                Result.failure(Exception(friendlyConnectError(lastError)))
            } catch (e: Exception) {
                Log.e(TAG, "Connect failed: ${e.message}", e)
                cleanupConnection()
                Result.failure(Exception(friendlyConnectError(e)))
            }
        }
    }

    /** Ensures [device] is bonded, starting pairing if needed and waiting up to [BOND_TIMEOUT_MS]. */
    private suspend fun ensureBonded(device: BluetoothDevice): Result<Unit> {
        if (!hasBluetoothConnectPermission()) {
            return Result.failure(Exception("Bluetooth permission denied"))
        }

        if (device.bondState == BluetoothDevice.BOND_BONDED) return Result.success(Unit)
        try {
            adapter?.cancelDiscovery()
        } catch (_: Exception) {}
        // If pairing is already in progress, createBond is skipped and the loop only waits for the
        // result.
        if (device.bondState != BluetoothDevice.BOND_BONDING) {
            val started = try {
                device.createBond()
            } catch (e: Exception) {
                return Result.failure(Exception("Pairing failed: ${e.message ?: "could not start"}"))
            }
            // createBond can return false when the device finished bonding in the meantime, so the
            // state is checked again before giving up.
            if (!started && device.bondState != BluetoothDevice.BOND_BONDED) {
                return Result.failure(Exception("Pairing failed: could not start pairing"))
            }
        }

        val bondingStartedAt = System.currentTimeMillis()
        val deadline = bondingStartedAt + BOND_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            when (device.bondState) {
                BluetoothDevice.BOND_BONDED -> return Result.success(Unit)
                BluetoothDevice.BOND_NONE -> {
                    // Allow BOND_BONDING to appear; fail only if NONE persists.
                    if (System.currentTimeMillis() - bondingStartedAt > 2_000L) {
                        return Result.failure(Exception("Pairing cancelled or failed"))
                    }
                }
            }
            delay(250)
        }
        return Result.failure(Exception("Pairing timed out"))
    }

    /**
     * Attempt numbers run from 1 to 6, so the else branch is reached only for attempt 4.
     * Reflection errors are thrown to the caller, which logs them as a socket-create failure and
     * moves on to the next attempt.
     */
    @Throws(
        IOException::class,
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class,
    )
    private fun createSocketForAttempt(device: BluetoothDevice, attempt: Int): BluetoothSocket {
        return when (attempt) {
            // Reflection-based secure RFCOMM on channel 1.
            1, 5 -> {
                val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                m.invoke(device, 1) as BluetoothSocket
            }
            // Secure SPP UUID.
            2 -> device.createRfcommSocketToServiceRecord(SPP_UUID)
            3, 6 -> {
                val m = device.javaClass.getMethod("createInsecureRfcommSocket", Int::class.javaPrimitiveType)
                m.invoke(device, 1) as BluetoothSocket
            }
            else -> device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
        }
    }

    private fun friendlyConnectError(e: Throwable?): String {
        val msg = e?.message?.lowercase() ?: ""
        // Checks run top to bottom. Pairing failures, "Pairing timed out" included, hit the first
        // branch. "Connection timed out" from the loop hits the second, and a message that mentions
        // both a socket and a timeout is also reported as a timeout. A null error or message falls
        // through to the generic text.
        return when {
            msg.contains("pairing") || msg.contains("bond") -> "Printer pairing was not completed. Tap the printer again and accept the Bluetooth pairing request."
            msg.contains("timed out") || msg.contains("timeout") -> "Printer not responding. Make sure it is switched on and within range, then try again."
            msg.contains("not found") -> "Printer not found. Re-pair it in your phone's Bluetooth settings, then scan again."
            msg.contains("refused") || msg.contains("read ret") || msg.contains("closed") ||
                msg.contains("socket") || msg.contains("busy") ->
                "Couldn't reach the printer. Switch it off and on, keep it close, and make sure it isn't connected to another phone, then try again."
            else -> "Couldn't connect to the printer. Make sure it is on, paired, and not in use by another device, then try again."
        }
    }

    /** Disconnect from the current device. */
    suspend fun disconnect(): Result<Unit> = connectionMutex.withLock {
        withContext(Dispatchers.IO) {
            disconnectInternal()
            Result.success(Unit)
        }
    }

    /**
     * The stream is closed before the socket, and close errors are ignored, so the state is always
     * cleared afterwards.
     */
    private fun disconnectInternal() {
        try {
            outputStream?.close()
        } catch (_: Exception) {}
        try {
            socket?.close()
        } catch (_: Exception) {}
        cleanupConnection()
        Log.i(TAG, "Disconnected")
    }

    /**
     * Socket died between writes — release transport so ensureConnection can reconnect. When [os]
     * is no longer the current stream, a reconnect has already closed it and the new transport
     * is left alone.
     */
    private fun closeDeadTransport(os: OutputStream, reason: String) {
        if (outputStream !== os) return
        Log.w(TAG, "Closing dead Bluetooth transport: $reason")
        try {
            outputStream?.close()
        } catch (_: Exception) {}
        try {
            socket?.close()
        } catch (_: Exception) {}
        cleanupConnection()
    }

    private fun cleanupConnection() {
        outputStream = null
        socket = null
        isConnected = false
        connectedDeviceAddress = null
    }

    /**
     * Zero-byte write and flush to detect a dead socket. Returns false if there is no stream
     * or the write fails.
     */
    private fun probeSocketAlive(): Boolean {
        val os = outputStream ?: return false
        return try {
            // Only an IOException counts as dead. A zero-length write may not reach the remote
            // device, so a true result does not prove the link is up.
            os.write(ByteArray(0))
            os.flush()
            true
        } catch (_: IOException) {
            false
        }
    }

    /**
     * Make sure a live RFCOMM socket exists for [address] before any build-heavy work.
     */
    suspend fun ensureConnection(address: String): Result<Unit> {
        // This fast path reads the volatile fields without taking connectionMutex. Anything that
        // fails here falls through to connect, which checks again under the lock.
        if (isConnected && connectedDeviceAddress == address) {
            val sock = socket
            if (sock != null && sock.isConnected) {
                val msSinceWrite = System.currentTimeMillis() - lastSuccessfulWriteMs
                // A write succeeded very recently — skip the 0-byte probe.
                if (msSinceWrite < FRESH_WRITE_SKIP_PROBE_MS) {
                    return Result.success(Unit)
                }
                if (probeSocketAlive()) return Result.success(Unit)
                Log.w(TAG, "ensureConnection: socket stale, reconnecting")
            }
        }
        return connect(address)
    }

    /** Write data to connected printer. Thread-safe via writeMutex. */
    suspend fun write(data: ByteArray): Result<Unit> = writeMutex.withLock {
        withContext(Dispatchers.IO) {
            val os = outputStream
            if (os == null || !isConnected) {
                return@withContext Result.failure(Exception("Not connected"))
            }
            try {
                os.write(data)
                os.flush()
                Result.success(Unit)
            } catch (e: IOException) {
                Log.e(TAG, "Write failed", e)
                closeDeadTransport(os, e.message ?: "write failed")
                Result.failure(e)
            }
        }
    }

    /**
     * Write data in small chunks with delay between each chunk.
     * Thread-safe via writeMutex.
     *
     * Fails with:
     *  - Exception("Not connected") if socket is not connected
     *  - PartialWriteException(offset, size, cause) if an IO error occurs mid-transfer (offset > 0)
     *  - IOException if an IO error occurs at offset == 0 (nothing written)
     */
    suspend fun writeChunked(data: ByteArray): Result<Unit> = writeMutex.withLock {
        withContext(Dispatchers.IO) {
            val os = outputStream
            if (os == null || !isConnected) {
                return@withContext Result.failure(Exception("Not connected"))
            }
            var offset = 0
            try {
                while (offset < data.size) {
                    // Example: 1300 bytes go out as 512, 512 and 276, with a 20 ms pause after
                    // each of the first two only. Empty data writes nothing but still counts as
                    // success and refreshes the timestamp.
                    val end = minOf(offset + WRITE_CHUNK_SIZE, data.size)
                    os.write(data, offset, end - offset)
                    os.flush()
                    offset = end
                    if (offset < data.size) {
                        delay(WRITE_CHUNK_DELAY_MS)
                    }
                }
                lastSuccessfulWriteMs = System.currentTimeMillis()
                Result.success(Unit)
            } catch (e: IOException) {
                Log.e(TAG, "Chunked write failed at offset=$offset/${data.size}", e)
                closeDeadTransport(os, e.message ?: "chunked write failed")
                // offset counts only the chunks already flushed, so a failure inside a chunk
                // reports the start of that chunk.
                if (offset > 0) {
                    Result.failure(PartialWriteException(offset, data.size, e))
                } else {
                    Result.failure(e)
                }
            }
        }
    }

    /**
     * Query printer status via ESC/POS `DLE EOT` (0x10 0x04 n) realtime commands over the existing
     * RFCOMM stream, for n = 1, 2 and 4. A printer that does not answer simply times out and we
     * return UNKNOWN — never throw.
     *
     * Any of these bits set => ERROR:
     *  - n=1: 0x08 (offline)
     *  - n=2: 0x64
     *  - n=4: 0x60
     *
     * Runs under [writeMutex] so subsequent print writes are correctly serialized after the probe.
     * Times out fast (default 600ms) so the UI never blocks.
     */
    suspend fun queryPrinterStatus(timeoutMs: Long = 600): PrinterStatus = writeMutex.withLock {
        withContext(Dispatchers.IO) {
            val os = outputStream
            val sock = socket
            if (os == null || sock == null || !isConnected) return@withContext PrinterStatus.UNKNOWN
            try {
                val input = sock.inputStream
                // Drain any stale bytes left from previous responses so we read the right reply.
                try {
                    // Leftover reply bytes would otherwise be read as the answer to the first
                    // query.
                    while (input.available() > 0) input.read()
                } catch (_: Exception) { /* ignore */ }

                var sawResponse = false

                // Each query gets its own slice of the overall timeout.
                var hasError = false
                // Each of the three queries gets a third of the budget, with a floor of 120 ms.
                // The default 600 ms gives 200 ms per query. With 300 ms the floor applies and the
                // total can reach 360 ms, which is more than timeoutMs.
                val perQueryTimeout = (timeoutMs / 3).coerceAtLeast(120L)
                for (n in intArrayOf(1, 2, 4)) {
                    try {
                        os.write(byteArrayOf(0x10, 0x04, n.toByte()))
                        os.flush()
                    } catch (e: IOException) {
                        // A failed write drops the transport and returns UNKNOWN even if an
                        // earlier reply already showed an error bit.
                        closeDeadTransport(os, e.message ?: "status probe write failed")
                        return@withContext PrinterStatus.UNKNOWN
                    }

                    // A query with no reply is skipped rather than counted as an error, so a
                    // printer that answers none of them yields UNKNOWN and one that answers some
                    // yields OK or ERROR.
                    val b = readByteWithTimeout(input, perQueryTimeout) ?: continue
                    sawResponse = true

                    val v = b.toInt() and 0xFF
                    when (n) {
                        // These bit masks come from the ESC/POS status replies listed in the
                        // method comment.
                        1 -> if (v and 0x08 != 0) hasError = true  // offline
                        2 -> if (v and 0x64 != 0) hasError = true
                        4 -> if (v and 0x60 != 0) hasError = true
                    }
                }

                return@withContext when {
                    hasError -> PrinterStatus.ERROR
                    sawResponse -> PrinterStatus.OK
                    else -> PrinterStatus.UNKNOWN
                }
            } catch (e: Exception) {
                Log.w(TAG, "queryPrinterStatus failed: ${e.message}")
                closeDeadTransport(os, e.message ?: "status probe failed")
                return@withContext PrinterStatus.UNKNOWN
            }
        }
    }

    @Throws(IOException::class)
    private fun readByteWithTimeout(input: InputStream, timeoutMs: Long): Byte? {
        // This polls available() every 15 ms with Thread.sleep, so the IO thread stays busy until
        // a byte arrives or the deadline passes, and coroutine cancellation does not cut it short.
        // A read of -1 is ignored and polling continues.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (input.available() > 0) {
                val v = input.read()
                if (v >= 0) return v.toByte()
            }
            try {
                Thread.sleep(15)
            } catch (_: InterruptedException) {
                // ignore
            }
        }
        return null
    }

    @Throws(JSONException::class)
    fun getStatus(): JSONObject {
        return JSONObject().apply {
            put("connected", isConnected)
            put("deviceAddress", connectedDeviceAddress ?: "")
            put("adapterEnabled", isBluetoothEnabled())
            put("available", isAvailable())
        }
    }

    @Throws(JSONException::class)
    internal fun deviceToJSON(device: BluetoothDevice): JSONObject {
        return JSONObject().apply {
            // A device without a name is listed as "Unknown". "id" repeats the address, and
            // "class" is left out when the device reports none.
            put("name", device.name ?: "Unknown")
            put("address", device.address)
            put("id", device.address)
            put("bonded", device.bondState == BluetoothDevice.BOND_BONDED)
            device.bluetoothClass?.let { bt -> put("class", bt.deviceClass) }
        }
    }

    internal fun safeUnregister(context: Context?, receiver: BroadcastReceiver) {
        if (context == null) return
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which makes repeated unregistering harmless.
            context.unregisterReceiver(receiver)
        } catch (_: IllegalArgumentException) {
            // Never registered.
        }
    }
}
