/*
 * Keeps one TCP socket open to a printer endpoint and sends byte payloads over it in small,
 * flushed chunks. ensureConnection must succeed before writeChunked can send; it reuses the open
 * socket when the endpoint key matches, and otherwise closes the old socket and opens a new one on
 * the IO dispatcher. Connection changes are serialized by connectionMutex and writes by a separate
 * writeMutex. Shared state sits in volatile fields so each coroutine reads the latest socket.
 * Connect and write failures are returned as Result.failure values.
 */
package com.cymeto.native_.printer

import android.util.Log
import java.io.BufferedOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TcpConnectionManager {

    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var outputStream: OutputStream? = null

    @Volatile
    var connectedEndpoint: String? = null
        private set

    @Volatile
    var isConnected: Boolean = false
        private set

    @Volatile
    var lastSuccessfulWriteMs: Long = 0
        private set

    private val connectionMutex = Mutex()
    private val writeMutex = Mutex()

    /**
     * Thread-safe: only one coroutine can connect/reconnect at a time.
     * Subsequent calls while connecting return immediately after the first finishes.
     */
    suspend fun ensureConnection(
        endpointKey: String,
        host: String,
        port: Int,
    ): Result<Unit> = connectionMutex.withLock {
        // Reuse needs all three conditions: the flag, the same key, and a socket that reports
        // connected. A different key forces a new socket, even to the same host.
        if (isConnected && connectedEndpoint == endpointKey && socket?.isConnected == true) {
            return@withLock Result.success(Unit)
        }

        // Any previous socket is closed before dialing, so at most one socket is held at a time.
        disconnectLocked()

        withContext(Dispatchers.IO) {
            try {
                withTimeout(CONNECT_TIMEOUT_MS) {
                    val s = Socket()
                    s.tcpNoDelay = true
                    // The 8000 ms timeout applies to blocking reads on this socket, not to connect
                    // or write.
                    s.soTimeout = SO_TIMEOUT_MS
                    s.connect(
                        InetSocketAddress(host, port),
                        CONNECT_TIMEOUT_MS.toInt(),
                    )
                    val out = BufferedOutputStream(s.getOutputStream())
                    // Fields are published only after connect succeeds, so a failed attempt never
                    // leaves a half-set connection.
                    socket = s
                    outputStream = out
                    connectedEndpoint = endpointKey
                    isConnected = true
                    Log.i(TAG, "Connected $endpointKey")
                }
            } catch (e: Exception) {
                disconnectLocked()
                Log.w(TAG, "Connect failed $endpointKey: ${e.message}")
                return@withContext Result.failure(e)
            }
            Result.success(Unit)
        }
    }

    /**
     * Thread-safe: only one coroutine writes at a time.
     * Writes in chunks with explicit flush.
     */
    suspend fun writeChunked(data: ByteArray): Result<Unit> = writeMutex.withLock {
        val out = outputStream
        val s = socket
        if (out == null || s == null || !s.isConnected) {
            return@withLock Result.failure(
                IllegalStateException("TCP printer not connected")
            )
        }

        withContext(Dispatchers.IO) {
            var offset = 0
            try {
                while (offset < data.size) {
                    // Example: a 2500-byte payload goes out as chunks of 1024, 1024 and 452 bytes,
                    // with a sleep after the first two only.
                    val end = (offset + WRITE_CHUNK_SIZE).coerceAtMost(data.size)
                    out.write(data, offset, end - offset)
                    out.flush()
                    offset = end
                    if (offset < data.size) {
                        Thread.sleep(WRITE_CHUNK_DELAY_MS)
                    }
                }
                lastSuccessfulWriteMs = System.currentTimeMillis()
                Result.success(Unit)
            } catch (e: Exception) {
                Log.w(TAG, "Write failed at offset=$offset/${data.size}: ${e.message}")
                try {
                    // Any write error drops the connection, so the next ensureConnection opens a
                    // fresh socket. A socket that a reconnect has already replaced (and closed) is
                    // not this one, and the new connection is left alone.
                    if (socket === s) disconnectLocked()
                } catch (_: Exception) {
                }
                // offset advances only after a chunk is flushed. A failure inside the third chunk
                // of 2500 bytes therefore reports 2048 of 2500.
                if (offset > 0) {
                    Result.failure(PartialWriteException(offset, data.size, e))
                } else {
                    Result.failure(e)
                }
            }
        }
    }

    suspend fun disconnect() {
        connectionMutex.withLock {
            disconnectLocked()
        }
    }

    /**
     * Each close has its own try, so a failing stream close still closes the socket, and the
     * fields are reset in every case.
     */
    private fun disconnectLocked() {
        try {
            outputStream?.close()
        } catch (_: Exception) {
        }
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        outputStream = null
        socket = null
        isConnected = false
        connectedEndpoint = null
    }

    companion object {
        private const val TAG = "TcpPrinter"
        private const val CONNECT_TIMEOUT_MS = 5000L
        private const val SO_TIMEOUT_MS = 8000
        private const val WRITE_CHUNK_SIZE = 1024
        /**
         * Pause between chunks. It blocks the IO thread, not the caller's dispatcher.
         */
        private const val WRITE_CHUNK_DELAY_MS = 10L
    }
}
