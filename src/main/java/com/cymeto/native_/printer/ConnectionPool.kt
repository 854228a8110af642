package com.cymeto.native_.printer

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manages persistent connections to multiple printers over Bluetooth or LAN
 * (raw TCP socket).
 * Connections stay alive between print jobs.
 *
 * Pool keys are the uppercase, trimmed MAC for Bluetooth and
 * [PrinterEndpoint.poolKey] for TCP.
 *
 * Max pool = 6 connections.
 * If the limit is reached, one existing connection (Bluetooth first, then TCP)
 * is evicted before a new one is created.
 */
class ConnectionPool(private val context: Context) {
    companion object {
        private const val TAG = "PrinterConnPool"
        private const val MAX_CONNECTIONS = 6
    }

    /** Bluetooth manager per normalized MAC. */
    private val btPool = ConcurrentHashMap<String, BluetoothConnectionManager>()

    /** TCP manager per endpoint pool key. */
    private val tcpPool = ConcurrentHashMap<String, TcpConnectionManager>()

    private val accessMutex = Mutex()

    /** Handed to each Bluetooth manager the pool creates; called after a new connection. */
    var onConnectSuccess: (() -> Unit)? = null

    // Cleanup coroutine scope — SupervisorJob so one failure doesn't cancel others
    private val cleanupScope =
        CoroutineScope(Dispatchers.IO + SupervisorJob())

    private suspend fun getBtManager(mac: String): BluetoothConnectionManager {
        return accessMutex.withLock {
            // The same MAC in any case or with surrounding spaces maps to one manager. The mutex
            // stops two callers creating two managers for one key.
            val normalized = mac.uppercase().trim()
            var manager = btPool[normalized]
            if (manager == null) {
                evictIfNeeded()
                manager = BluetoothConnectionManager(context)
                manager.onConnectSuccess = onConnectSuccess
                btPool[normalized] = manager
                Log.d(
                    TAG,
                    "Created BT connection for $normalized (bt=${btPool.size} tcp=${tcpPool.size})",
                )
            }
            manager
        }
    }

    private suspend fun getTcpManager(key: String): TcpConnectionManager {
        return accessMutex.withLock {
            var manager = tcpPool[key]
            if (manager == null) {
                evictIfNeeded()
                manager = TcpConnectionManager()
                tcpPool[key] = manager
                Log.d(
                    TAG,
                    "Created TCP connection for $key (bt=${btPool.size} tcp=${tcpPool.size})",
                )
            }
            manager
        }
    }

    /**
     * Runs only inside accessMutex, so the size check, the removal and the caller's insert happen
     * as one step. With 4 Bluetooth and 2 TCP entries the total of 6 reaches MAX_CONNECTIONS, so
     * one Bluetooth entry is removed and the new manager brings the total back to 6.
     */
    private fun evictIfNeeded() {
        if (btPool.size + tcpPool.size < MAX_CONNECTIONS) {
            return
        }
        // The key picked is whichever the map yields first. ConcurrentHashMap iteration order is
        // not tied to insertion order or last use.
        val btKey = btPool.keys.firstOrNull()
        if (btKey != null) {
            Log.w(TAG, "Pool full — evicting BT $btKey")
            // Removed before the new manager is added, so the slot is free even though disconnect
            // runs later.
            val mgr = btPool.remove(btKey)
            // Disconnect runs on the IO scope and its exceptions are dropped, so a failing
            // teardown never fails or delays the caller that needs a new connection.
            cleanupScope.launch {
                try {
                    mgr?.disconnect()
                } catch (_: Exception) {
                }
            }
            return
        }
        val tcpKey = tcpPool.keys.firstOrNull() ?: return
        Log.w(TAG, "Pool full — evicting TCP $tcpKey")
        val tMgr = tcpPool.remove(tcpKey)
        cleanupScope.launch {
            try {
                tMgr?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Get or create a connection manager for a Bluetooth MAC.
     */
    suspend fun getManager(address: String): BluetoothConnectionManager {
        val ep = PrinterEndpoint.parse(address)
        // TCP addresses throw IllegalArgumentException here instead of getting a manager.
        require(ep.kind == PrinterEndpoint.Kind.BLUETOOTH) {
            "getManager() is Bluetooth-only; use ensureConnection for TCP"
        }
        return getBtManager(ep.mac)
    }

    /**
     * Ensure the printer at [address] is connected.
     */
    suspend fun ensureConnection(address: String): Result<Unit> {
        val ep = PrinterEndpoint.parse(address)
        return when (ep.kind) {
            PrinterEndpoint.Kind.BLUETOOTH -> getBtManager(ep.mac).ensureConnection(ep.mac)
            PrinterEndpoint.Kind.TCP -> {
                // Returns before getTcpManager, so a blank host never takes a pool slot or evicts
                // another connection.
                if (ep.host.isBlank()) {
                    return Result.failure(IllegalArgumentException("TCP printer host missing"))
                }
                getTcpManager(ep.poolKey).ensureConnection(ep.poolKey, ep.host, ep.port)
            }
        }
    }

    /**
     * Write data to the printer in chunks.
     */
    suspend fun writeChunked(address: String, data: ByteArray): Result<Unit> {
        val ep = PrinterEndpoint.parse(address)
        return when (ep.kind) {
            PrinterEndpoint.Kind.BLUETOOTH -> getBtManager(ep.mac).writeChunked(data)
            PrinterEndpoint.Kind.TCP -> getTcpManager(ep.poolKey).writeChunked(data)
        }
    }

    /**
     * Query printer status. For TCP there are no status bytes — returns UNKNOWN.
     */
    suspend fun queryPrinterStatus(address: String): BluetoothConnectionManager.PrinterStatus {
        val ep = PrinterEndpoint.parse(address)
        // Returns without creating a TCP manager, so a status query never grows the pool.
        if (ep.kind == PrinterEndpoint.Kind.TCP) {
            return BluetoothConnectionManager.PrinterStatus.UNKNOWN
        }
        return getBtManager(ep.mac).queryPrinterStatus()
    }

    /**
     * Disconnects but keeps the pool entry, so the manager still counts toward MAX_CONNECTIONS. An
     * unknown address does nothing.
     */
    suspend fun disconnect(address: String) {
        val ep = PrinterEndpoint.parse(address)
        when (ep.kind) {
            PrinterEndpoint.Kind.BLUETOOTH -> btPool[ep.mac]?.disconnect()
            PrinterEndpoint.Kind.TCP -> tcpPool[ep.poolKey]?.disconnect()
        }
    }

    /**
     * Under accessMutex, so no manager is created between the disconnects and the clears. Each
     * failure is swallowed so the remaining managers still get disconnected before both maps are
     * cleared.
     */
    suspend fun disconnectAll() = accessMutex.withLock {
        btPool.values.forEach {
            try {
                it.disconnect()
            } catch (_: Exception) {
            }
        }
        tcpPool.values.forEach {
            try {
                it.disconnect()
            } catch (_: Exception) {
            }
        }
        btPool.clear()
        tcpPool.clear()
    }

    fun poolSize(): Int = btPool.size + tcpPool.size

    val size: Int get() = poolSize()

    /**
     * Per-connection liveness.
     * Address = normalized Bluetooth MAC or TCP poolKey.
     */
    fun getPoolStatus(): List<Map<String, Any>> {
        val out = ArrayList<Map<String, Any>>(btPool.size + tcpPool.size)
        for ((mac, mgr) in btPool) {
            out.add(mapOf("address" to mac, "connected" to mgr.isConnected))
        }
        for ((key, mgr) in tcpPool) {
            out.add(mapOf("address" to key, "connected" to mgr.isConnected))
        }
        return out
    }

    fun snapshot(): Map<String, Any> {
        return mapOf(
            "bluetooth" to btPool.keys.toList(),
            "tcp" to tcpPool.keys.toList(),
            "poolSize" to poolSize(),
        )
    }
}
