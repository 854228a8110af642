package com.cymeto.native_.printer

import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Serial print queue: jobs run one at a time, in order, on an IO coroutine. Each job connects
 * through [ConnectionPool.ensureConnection] and sends with [ConnectionPool.writeChunked].
 *
 * A failed job is tried again up to its retry count, except after a [PartialWriteException]: part
 * of that ticket is already on paper. A job that checks status first fails when the printer
 * answers [BluetoothConnectionManager.PrinterStatus.ERROR].
 */
class PrintQueue(private val connectionPool: ConnectionPool) {
    companion object {
        private const val TAG = "PrintQueue"
        private const val RETRY_DELAY_MS = 500L
    }

    private class Job(
        val bytes: ByteArray,
        val address: String,
        val retries: Int,
        val checkStatus: Boolean,
        val callback: (Result<Unit>) -> Unit,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pending = ArrayDeque<Job>()
    private var draining = false
    private var statusNotifier: ((Int, Boolean) -> Unit)? = null
    private var lastStatus: Pair<Int, Boolean>? = null

    @Volatile var isBusy = false
        private set

    val outstanding: Int get() = synchronized(pending) { pending.size + if (isBusy) 1 else 0 }

    fun setStatusNotifier(notifier: (Int, Boolean) -> Unit) {
        statusNotifier = notifier
    }

    fun enqueue(
        bytes: ByteArray,
        address: String,
        retries: Int,
        checkStatus: Boolean = false,
        callback: (Result<Unit>) -> Unit,
    ) {
        synchronized(pending) {
            pending.addLast(Job(bytes, address, retries, checkStatus, callback))
            if (!draining) {
                draining = true
                scope.launch { drain() }
            }
        }
        notifyStatus()
    }

    suspend fun enqueueAndAwait(bytes: ByteArray, address: String, retries: Int): Result<Unit> =
        suspendCancellableCoroutine { cont -> enqueue(bytes, address, retries) { cont.resume(it) } }

    /** Drops the jobs not yet started; each of their callbacks gets a failure. */
    fun clearPending() {
        val dropped = synchronized(pending) { pending.toList().also { pending.clear() } }
        dropped.forEach { it.callback(Result.failure(IllegalStateException("Print queue cleared"))) }
        notifyStatus()
    }

    private suspend fun drain() {
        while (true) {
            val job = synchronized(pending) {
                pending.removeFirstOrNull().also {
                    if (it == null) draining = false else isBusy = true
                }
            } ?: break
            notifyStatus()
            val result = try {
                run(job)
            } catch (e: Exception) {
                Result.failure(e)
            }
            synchronized(pending) { isBusy = false }
            job.callback(result)
            notifyStatus()
        }
    }

    private suspend fun run(job: Job): Result<Unit> {
        var attempt = 0
        while (true) {
            val result = attemptOnce(job)
            val error = result.exceptionOrNull() ?: return result
            if (attempt >= job.retries || error is PartialWriteException) return result
            attempt++
            Log.w(TAG, "Print to ${job.address} failed (${error.message}); retry $attempt of ${job.retries}")
            delay(RETRY_DELAY_MS)
        }
    }

    private suspend fun attemptOnce(job: Job): Result<Unit> {
        connectionPool.ensureConnection(job.address).onFailure { return Result.failure(it) }
        if (job.checkStatus &&
            connectionPool.queryPrinterStatus(job.address) == BluetoothConnectionManager.PrinterStatus.ERROR
        ) {
            return Result.failure(Exception("Printer reports an error: check paper, cover and power"))
        }
        return connectionPool.writeChunked(job.address, job.bytes)
    }

    /** Computes and hands on the status under the lock, so the notifier hears changes in order. */
    private fun notifyStatus() = synchronized(pending) {
        val now = outstanding to isBusy
        if (now != lastStatus) {
            lastStatus = now
            statusNotifier?.invoke(now.first, now.second)
        }
    }
}
