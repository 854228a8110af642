/*
 * Fetches QR-KOT print jobs from a REST backend and prints them as kitchen order tickets on a
 * Bluetooth ESC/POS printer. Each entry point reads the API base, token, printer address, paper
 * width and device id from one private SharedPreferences file, then hands plain values down.
 * processOnce walks the backend's pending queue, while processNotificationPrintAction tries
 * several sources in turn: a local payload, the order's pending jobs, a full order fetch, and a
 * job-id match. Every print goes through the same sequence: LocalPrintRegistry checks, an
 * in-flight lock, an optional backend claim-key, then local printing/printed/failed marks and a
 * success or fail report to the backend. All HTTP goes through requestJson, which clears the
 * stored token on 401/403.
 */
package com.cymeto.native_.printing

import android.content.Context
import android.util.Log
import com.cymeto.native_.printer.ConnectionPool
import com.cymeto.native_.printer.EscPosEngine
import com.cymeto.native_.printer.PrintQueue
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Prints QR-KOT jobs on the Bluetooth ESC/POS printer from FCM pushes, notification actions
 * and the pending-job queue.
 */
object QrKotNativeWorker {

    /**
     * Log tag for every Logcat line written here.
     */
    private const val TAG = "CymeTo_QR_KOT_NATIVE"
    /**
     * Name of the preferences file that the entry points read settings from and that requestJson
     * writes to when it clears the token.
     */
    private const val PREFS = "cymeto_qr_kot_native_config"

    /** Context used to clear the stored access token when the API answers 401/403. */
    @Volatile
    internal var authClearContext: Context? = null

    /**
     * Non-ADD pending rows are printable up to 2h, ADD rows up to 6m; older backlog is ignored.
     */
    internal fun isPendingJobFresh(queued: JSONObject): Boolean {
        // A missing kotType counts as NEW and so gets the long window, and uppercasing lets "add"
        // match.
        val kotType = queued.optString("kotType", "NEW").uppercase()
        // Windows in ms: ADD is 6*60*1000 = 360,000, everything else is 2*60*60*1000 = 7,200,000.
        val maxAgeMs = when (kotType) {
            "ADD" -> 6 * 60 * 1000L
            else -> 2 * 60 * 60 * 1000L
        }
        // jobAgeMs never goes below zero. A job with a missing, unparseable or future createdAt
        // has age 0 and is always fresh. An ADD row created 7 minutes ago has age 420,000 >
        // 360,000, so it is skipped.
        val ageMs = jobAgeMs(queued)
        return ageMs in 0..maxAgeMs
    }

    /**
     * Builds the per-order pending path with a limit of 20, and the backend filters by orderId.
     */
    private fun pendingJobsForOrderPath(orderId: String): String {
        // Encoding keeps characters such as '&' or spaces in the id from breaking the query
        // string.
        val encodedOrderId = urlEncode(orderId)
        return "/print-jobs/pending?limit=20&orderId=$encodedOrderId"
    }

    /**
     * Returns the job's age in ms from its ISO-8601 createdAt, with 0 as a neutral value that
     * isPendingJobFresh treats as fresh.
     */
    private fun jobAgeMs(queued: JSONObject): Long {
        val createdAt = queued.optString("createdAt", "").trim()
        if (createdAt.isBlank()) return 0L
        return try {
            // Instant.parse throws on text that is not an ISO-8601 instant, and the catch turns
            // that into 0. coerceAtLeast(0) clamps timestamps ahead of the device clock to 0.
            val createdAtMs = Instant.parse(createdAt).toEpochMilli()
            (System.currentTimeMillis() - createdAtMs).coerceAtLeast(0)
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Runs one pass over the backend pending queue on the IO dispatcher. It returns quietly when
     * the token or the config is missing, and it logs queue errors without rethrowing them.
     */
    suspend fun processOnce(context: Context, reason: String = "fcm") {
        withContext(Dispatchers.IO) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val apiBaseUrl = prefs.getString("apiBaseUrl", "")?.trim().orEmpty().trimEnd('/')
            var accessToken = prefs.getString("accessToken", "")?.trim().orEmpty()
            // The token is checked before the other settings so that a logged-out device gets its
            // own log message. requestJson blanks this value on 401/403, which makes later passes
            // stop here.
            if (accessToken.isBlank()) {
                Log.w(TAG, "processOnce skip reason=$reason accessToken=empty (refresh login/session)")
                return@withContext
            }
            val printerAddress = prefs.getString("printerAddress", "")?.trim().orEmpty()
            // Paper width defaults to 80 when never saved, and it is passed straight to
            // EscPosEngine.
            val paperWidth = prefs.getInt("paperWidth", 80)
            // deviceId may stay blank. printQueuedJob then skips the backend claim-key and
            // releaseClaim does nothing.
            val deviceId = prefs.getString("deviceId", "")?.trim().orEmpty()
            // startsWith("http") accepts both http and https bases and rejects a base with no
            // scheme. A blank printer address also ends the pass, because there is nowhere to
            // print.
            if (apiBaseUrl.isBlank() || !apiBaseUrl.startsWith("http") || printerAddress.isBlank()) {
                Log.w(
                    TAG,
                    "processOnce skip reason=$reason apiBase=${apiBaseUrl.isNotBlank()} " +
                        "printer=${printerAddress.isNotBlank()}"
                )
                return@withContext
            }

            val appContext = context.applicationContext
            try {
                processPendingQueue(
                    appContext,
                    apiBaseUrl,
                    accessToken,
                    printerAddress,
                    paperWidth,
                    deviceId,
                    reason
                )
            } catch (e: Exception) {
                // A failed request in processPendingQueue, for example a timeout in getJson, ends
                // up here. It ends the whole pass, not just one job.
                Log.e(TAG, "processPendingQueue failed: ${e.message}", e)
            }
        }
    }

    /**
     * Notification Print Now: local payload first, then pending jobs of the order, then an order
     * fetch, then the pending queue by job id.
     */
    suspend fun processNotificationPrintAction(
        context: Context,
        printJobId: String?,
        orderId: String?,
        kotPayloadJson: String?,
        reason: String = "notification-print-now"
    ): Boolean = withContext(Dispatchers.IO) {
        // Unlike processOnce, this path does not require the base URL to start with "http".
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val apiBaseUrl = prefs.getString("apiBaseUrl", "")?.trim().orEmpty().trimEnd('/')
        val accessToken = prefs.getString("accessToken", "")?.trim().orEmpty()
        val printerAddress = prefs.getString("printerAddress", "")?.trim().orEmpty()
        val paperWidth = prefs.getInt("paperWidth", 80)
        val deviceId = prefs.getString("deviceId", "")?.trim().orEmpty()
        // Returns false without a registry event. The PRINT_FAILED event at the end is logged only
        // once the config is complete.
        if (apiBaseUrl.isBlank() || accessToken.isBlank() || printerAddress.isBlank()) {
            Log.w(TAG, "[NOTIFICATION PRINT] missing API/token/printer")
            return@withContext false
        }

        val appContext = context.applicationContext
        Log.i(TAG, "[NOTIFICATION PRINT] received orderId=$orderId printJobId=$printJobId")

        // The local payload comes first because it needs no backend claim. A false result, for
        // example no lines, a duplicate or a printer failure, falls through to the order-based
        // recovery below.
        if (!kotPayloadJson.isNullOrBlank()) {
            Log.i(TAG, "[NOTIFICATION PRINT] printer payload exists")
            val direct = printDirectFromKotPayload(
                appContext, apiBaseUrl, accessToken, printerAddress, paperWidth, deviceId,
                kotPayloadJson, reason
            )
            if (direct) return@withContext true
        } else {
            Log.w(TAG, "[NOTIFICATION PRINT] printer payload missing")
        }

        if (!orderId.isNullOrBlank()) {
            Log.i(TAG, "[NOTIFICATION PRINT] fetching order/recovery")
            // Any order-specific pending job that prints successfully ends the action. If none
            // prints, the order itself is fetched and printed under the key qr-kot:<orderId>:NEW.
            val fromPending = printPendingJobsForOrder(
                appContext, apiBaseUrl, accessToken, printerAddress, paperWidth, deviceId,
                orderId, reason
            )
            if (fromPending) {
                Log.i(TAG, "[NOTIFICATION PRINT] pending job printed")
                return@withContext true
            }
            Log.i(TAG, "[NOTIFICATION PRINT] orderId generated from backend")
            if (printOrderById(
                    appContext, apiBaseUrl, accessToken, printerAddress, paperWidth, deviceId,
                    orderId, printJobId, reason
                )
            ) {
                Log.i(TAG, "[NOTIFICATION PRINT] order recovery fallback used")
                return@withContext true
            }
        }

        // Last resort: scan the general pending list for the exact job id. Unlike
        // processPendingQueue, this path does not check freshness.
        if (!printJobId.isNullOrBlank()) {
            Log.i(TAG, "[NOTIFICATION PRINT] fallback pending queue")
            // A failed fetch becomes an empty object, so the loop finds nothing and control
            // reaches the failure event below.
            val queued = try {
                getJson(apiBaseUrl, accessToken, "/print-jobs/pending?limit=20")
            } catch (e: Exception) {
                Log.w(TAG, "[NOTIFICATION PRINT] pending queue fetch failed: ${e.message}")
                JSONObject()
            }
            val jobs = queued.optJSONArray("data") ?: JSONArray()
            for (i in 0 until jobs.length()) {
                val job = jobs.optJSONObject(i) ?: continue
                // The job id is matched on trimmed "id", falling back to "_id". printJobId itself
                // is not trimmed, so it must match exactly.
                if (job.optString("id", job.optString("_id", "")).trim() == printJobId) {
                    // Only the first matching job is tried, and its result is returned as is, so a
                    // failure here does not reach the event below.
                    return@withContext printQueuedJob(
                        appContext, apiBaseUrl, accessToken, printerAddress, paperWidth, deviceId,
                        job, reason
                    )
                }
            }
        }

        // Reached when no input was given or every attempted source returned false. Blank ids are
        // stored as null in the event.
        Log.w(TAG, "[NOTIFICATION PRINT] no payload/order/job available")
        LocalPrintRegistry.logEvent(
            "PRINT_FAILED",
            reason,
            orderId = orderId?.ifBlank { null },
            jobId = printJobId?.ifBlank { null },
            extra = mapOf("error" to "No payload/order/job available")
        )
        false
    }

    /**
     * Prints every fresh job from the first 10 pending rows, in backend order. A false result from
     * one job does not stop the others, because printQueuedJob's result is ignored.
     */
    private suspend fun processPendingQueue(
        appContext: Context,
        apiBaseUrl: String,
        accessToken: String,
        printerAddress: String,
        paperWidth: Int,
        deviceId: String,
        reason: String
    ) {
        // Unlike the notification paths, a failed request here is not caught and propagates to
        // processOnce.
        val payload = getJson(apiBaseUrl, accessToken, "/print-jobs/pending?limit=10")
        val jobs = payload.optJSONArray("data") ?: JSONArray()
        if (jobs.length() == 0) return

        for (i in 0 until jobs.length()) {
            val queued = jobs.optJSONObject(i) ?: continue
            if (!isPendingJobFresh(queued)) continue
            printQueuedJob(
                appContext, apiBaseUrl, accessToken, printerAddress, paperWidth, deviceId,
                queued, reason
            )
        }
    }

    /**
     * Extracts the version after the last ":ADD:" in a dispatch key. For example,
     * "qr-kot:o1:ADD:3" gives 3, while "qr-kot:o1:NEW", "qr-kot:o1:ADD:x" and "qr-kot:o1:ADD:0"
     * all give 0.
     */
    private fun addVersionFromDispatchKey(dispatchKey: String): Int {
        val dk = dispatchKey.trim()
        val marker = ":ADD:"
        val idx = dk.lastIndexOf(marker)
        if (idx < 0) return 0
        return dk.substring(idx + marker.length).toIntOrNull()?.takeIf { it > 0 } ?: 0
    }

    /** Prints from a local KOT payload without POST /processing or /claim-key. */
    internal suspend fun printDirectFromKotPayload(
        appContext: Context,
        apiBaseUrl: String,
        accessToken: String,
        printerAddress: String,
        paperWidth: Int,
        deviceId: String,
        kotPayloadJson: String,
        reason: String
    ): Boolean {
        // Malformed JSON in kotPayloadJson throws here. The catch turns that into a PRINT_FAILED
        // event without an order id and returns false.
        return try {
            val payload = JSONObject(kotPayloadJson)
            val orderId = payload.optStringOrNull("orderId")
            val printJobId = payload.optStringOrNull("printJobId")
            // An explicit dispatchKey in the payload wins. Otherwise the key is built from
            // orderId, kotType and version, or left blank, which turns off all local dedup.
            val dispatchKey = resolveDispatchKey(payload, orderId)
            val items = parseItems(payload.optJSONArray("lines"))
            // A payload with no usable lines returns false without an event, so the caller moves
            // on to order recovery.
            if (items.isEmpty()) return false
            executePrintWithDedup(
                appContext,
                apiBaseUrl,
                accessToken,
                printerAddress,
                paperWidth,
                deviceId,
                dispatchKey,
                printJobId,
                orderId,
                reason,
                items,
                payload.optStringOrNull("orderNumber"),
                payload.optStringOrNull("tableName"),
                payload.optStringOrNull("customerName"),
                printerChannel = "android_notification_payload",
                extensionNo = extensionNoOf(payload),
                requireBackendClaimBeforePrint = false
            )
        } catch (e: Exception) {
            LocalPrintRegistry.logEvent(
                "PRINT_FAILED",
                reason,
                extra = mapOf("error" to (e.message ?: "payload_parse_failed"))
            )
            false
        }
    }

    /**
     * Prints fresh pending jobs of one order; non-ADD jobs go first, and of the ADD jobs only
     * the one with the newest version is printed.
     */
    internal suspend fun printPendingJobsForOrder(
        appContext: Context,
        apiBaseUrl: String,
        accessToken: String,
        printerAddress: String,
        paperWidth: Int,
        deviceId: String,
        orderId: String,
        reason: String
    ): Boolean {
        // An unreachable API counts as no pending jobs, so the caller's later fallbacks still run.
        val pending = try {
            // The backend is asked to filter by order, and the loop below checks the orderId again
            // on each row.
            getJson(apiBaseUrl, accessToken, pendingJobsForOrderPath(orderId))
        } catch (e: Exception) {
            Log.w(TAG, "[NOTIFICATION PRINT] pending jobs fetch failed: ${e.message}")
            JSONObject()
        }
        val jobs = pending.optJSONArray("data") ?: JSONArray()
        // Tracks the highest ADD version seen. Its start value of 0 means ADD jobs whose key has
        // no positive version are never printed here.
        var newestAddJob: JSONObject? = null
        var newestAddVersion = 0
        for (i in 0 until jobs.length()) {
            val queued = jobs.optJSONObject(i) ?: continue
            // orderId is compared against each row's trimmed orderId, so the argument must already
            // be trimmed to match.
            if (queued.optString("orderId", "").trim() != orderId) continue
            if (!isPendingJobFresh(queued)) continue
            val failureReason = queued.optString("failureReason", "").trim()
            // Rows the backend marked as replaced by a newer ADD, or as expired, are never
            // printed.
            if (failureReason == "SUPERSEDED_BY_NEWER_ADD") continue
            if (failureReason == "STALE_JOB_EXPIRED") continue
            val kotType = queued.optString("kotType", "NEW").uppercase()
            if (kotType == "ADD") {
                // Uses a strict comparison, so for equal versions the first row wins. With ADD
                // jobs keyed :ADD:2 and :ADD:3, only the :ADD:3 job is kept.
                val v = addVersionFromDispatchKey(dispatchKeyOf(queued))
                if (v > newestAddVersion) {
                    newestAddVersion = v
                    newestAddJob = queued
                }
                continue
            }
            // The first non-ADD job that prints ends the call with true, and the remaining rows,
            // including any ADD, are not printed in this call. A failed job moves on to the next
            // row.
            if (printQueuedJob(
                    appContext, apiBaseUrl, accessToken, printerAddress, paperWidth, deviceId,
                    queued, reason
                )
            ) return true
        }
        // The newest ADD is tried only when no non-ADD job printed.
        val newestAdd = newestAddJob ?: return false
        return printQueuedJob(
            appContext, apiBaseUrl, accessToken, printerAddress, paperWidth, deviceId,
            newestAdd, reason
        )
    }

    /** Recovery only — order fetch only when no payload and no pending job exists. */
    private suspend fun printOrderById(
        appContext: Context,
        apiBaseUrl: String,
        accessToken: String,
        printerAddress: String,
        paperWidth: Int,
        deviceId: String,
        orderId: String,
        printJobId: String?,
        reason: String
    ): Boolean {
        // Fetches the whole order and prints all of its items as a NEW ticket. Network and JSON
        // errors become a PRINT_FAILED event and false.
        return try {
            val orderResponse = getJson(apiBaseUrl, accessToken, "/orders/$orderId")
            // getJson turns a failed request into an empty object, which unwrapData hands back
            // as-is, so the empty-items check below ends a failed fetch.
            val order = unwrapData(orderResponse)
            val items = parseItems(order.optJSONArray("items"))
            if (items.isEmpty()) return false
            // Always builds "qr-kot:<orderId>:NEW". This is the same key resolveDispatchKey builds
            // for a NEW payload without an explicit key, so the local registry blocks printing the
            // same order twice through these two paths.
            val dispatchKey = buildDispatchKey(orderId, "NEW", null)
            executePrintWithDedup(
                appContext,
                apiBaseUrl,
                accessToken,
                printerAddress,
                paperWidth,
                deviceId,
                dispatchKey,
                printJobId,
                orderId,
                reason,
                items,
                order.optStringOrNull("orderNumber"),
                tableNameFromOrder(order),
                order.optStringOrNull("customerName"),
                printerChannel = "android_notification_order_fetch"
            )
        } catch (e: Exception) {
            LocalPrintRegistry.logEvent(
                "PRINT_FAILED",
                reason,
                orderId = orderId,
                extra = mapOf("error" to (e.message ?: "order_fetch_failed"))
            )
            false
        }
    }

    /** Claims, prints and acknowledges one pending print job, with local and backend dedup. */
    internal suspend fun printQueuedJob(
        appContext: Context,
        apiBaseUrl: String,
        accessToken: String,
        printerAddress: String,
        paperWidth: Int,
        deviceId: String,
        queued: JSONObject,
        reason: String
    ): Boolean {
        // Job id from "id", else "_id". A job with neither cannot be claimed or acknowledged, so
        // it is skipped.
        val id = queued.optString("id", queued.optString("_id", "")).trim()
        if (id.isBlank()) return false
        // A blank dispatch key skips every local check, the in-flight lock and the backend
        // claim-key, and the job is still printed.
        val dispatchKey = dispatchKeyOf(queued)
        val orderId = queued.optString("orderId", "").trim().ifBlank { null }

        // When the key is already recorded as printed, the ticket is not reprinted and the call
        // counts as success.
        if (dispatchKey.isNotBlank() && LocalPrintRegistry.isPrinted(appContext, dispatchKey)) {
            LocalPrintRegistry.logEvent(
                "DUPLICATE_PREVENTED",
                reason,
                orderId = orderId,
                dispatchKey = dispatchKey,
                jobId = id,
                extra = mapOf("exit" to "already_printed_local")
            )
            // The response, or a network error, is ignored. The ticket is already printed, so this
            // only tells the backend to stop offering the job.
            try {
                postJson(
                    apiBaseUrl, accessToken,
                    "/print-jobs/$id/success",
                    JSONObject().put("printerChannel", "android_native_reack_no_reprint")
                )
            } catch (e: Exception) {
                Log.w(TAG, "re-ack failed for $id: ${e.message}")
            }
            return true
        }

        // isPrinted was already false above, so a true here means another print of the same key is
        // in progress. The job is left for a later pass.
        if (dispatchKey.isNotBlank() &&
            LocalPrintRegistry.isPrintedOrActivelyPrinting(appContext, dispatchKey)
        ) {
            LocalPrintRegistry.logEvent(
                "DUPLICATE_PREVENTED",
                reason,
                orderId = orderId,
                dispatchKey = dispatchKey,
                jobId = id,
                extra = mapOf("exit" to "actively_printing_local")
            )
            return false
        }

        // The lock is taken only for a non-blank key. The try opens right after, so the finally
        // releases every lock acquired here, whatever the exit.
        if (dispatchKey.isNotBlank() && !LocalPrintRegistry.tryAcquireInFlight(dispatchKey)) {
            LocalPrintRegistry.logEvent(
                "DUPLICATE_PREVENTED",
                reason,
                orderId = orderId,
                dispatchKey = dispatchKey,
                jobId = id,
                extra = mapOf("exit" to "in_flight_mutex")
            )
            return false
        }

        try {
            // The backend claim needs both the key and the device id. Without a device id,
            // printing goes ahead on local dedup alone.
            if (dispatchKey.isNotBlank() && deviceId.isNotBlank()) {
                val claim = postJson(
                    apiBaseUrl, accessToken,
                    "/print-jobs/claim-key",
                    JSONObject()
                        .put("claimKey", dispatchKey)
                        .put("deviceId", deviceId)
                )
                // A null reply means a non-2xx answer, including 401/403, and counts as a lost
                // claim. No release is sent because nothing was claimed.
                if (claim == null || !claim.optBoolean("claimed", false)) {
                    LocalPrintRegistry.logEvent(
                        "DUPLICATE_PREVENTED",
                        reason,
                        orderId = orderId,
                        dispatchKey = dispatchKey,
                        jobId = id,
                        extra = mapOf("exit" to "backend_claim_lost")
                    )
                    return false
                }
            }

            // The backend must answer /processing with a data object, which is then used as the
            // job to print. Without it, any claim taken above is released.
            val claimed = postJson(
                apiBaseUrl, accessToken,
                "/print-jobs/$id/processing",
                JSONObject()
            )?.optJSONObject("data") ?: run {
                // releaseClaim does nothing when the key or device id is blank, so calling it here
                // without a prior claim is harmless.
                releaseClaim(apiBaseUrl, accessToken, dispatchKey, deviceId)
                return false
            }

            if (dispatchKey.isNotBlank()) {
                // The printing mark is set before buildPrintableJob, which may fetch the order, so
                // concurrent callers see the key as active during that time.
                LocalPrintRegistry.markPrinting(appContext, dispatchKey, id)
            }
            // Throws IllegalStateException("no_printable_items") when neither the payload nor the
            // order gives items. The catch below handles it.
            val printable = buildPrintableJob(apiBaseUrl, accessToken, claimed)
            val printed = sendToPrinter(
                appContext, printerAddress, paperWidth,
                printable.items, printable.orderNumber, printable.tableName, printable.customerName,
                printable.extensionNo
            )
            if (!printed) {
                if (dispatchKey.isNotBlank()) {
                    LocalPrintRegistry.markFailed(
                        appContext, dispatchKey, "BLUETOOTH_PRINT_FAILED", id
                    )
                }
                releaseClaim(apiBaseUrl, accessToken, dispatchKey, deviceId)
                // retryCount is read from the claimed object returned by /processing, not from the
                // queued row.
                markFailed(apiBaseUrl, accessToken, id, claimed, "BLUETOOTH_PRINT_FAILED")
                return false
            }

            if (dispatchKey.isNotBlank()) {
                // The local printed mark is set before the backend success call, and the reply to
                // that call is ignored.
                LocalPrintRegistry.markPrinted(appContext, dispatchKey, id)
            }
            postJson(
                apiBaseUrl, accessToken,
                "/print-jobs/$id/success",
                JSONObject().put("printerChannel", "android_native_foreground_service")
            )
            LocalPrintRegistry.logEvent(
                "PRINT_COMPLETED",
                reason,
                orderId = orderId,
                dispatchKey = dispatchKey,
                jobId = id
            )
            return true
        } catch (err: Exception) {
            // The local failure mark keeps the error message, which may be null.
            if (dispatchKey.isNotBlank()) {
                LocalPrintRegistry.markFailed(appContext, dispatchKey, err.message, id)
            }
            // With the network down these two calls fail as well; that must not end the caller's
            // pass over the remaining jobs.
            runCatching { releaseClaim(apiBaseUrl, accessToken, dispatchKey, deviceId) }
            runCatching {
                // Here retryCount comes from the queued row, because the claimed object may not
                // exist when the exception was thrown.
                markFailed(
                    apiBaseUrl, accessToken, id, queued,
                    err.message ?: "ANDROID_NATIVE_PRINT_FAILED"
                )
            }
            LocalPrintRegistry.logEvent(
                "PRINT_FAILED",
                reason,
                orderId = orderId,
                dispatchKey = dispatchKey,
                jobId = id,
                extra = mapOf("error" to (err.message ?: "unknown"))
            )
            return false
        } finally {
            if (dispatchKey.isNotBlank()) {
                LocalPrintRegistry.releaseInFlight(dispatchKey)
            }
        }
    }

    /**
     * Groups the ticket fields buildPrintableJob resolves for sendToPrinter.
     */
    private data class PrintableJob(
        val orderNumber: String?,
        val tableName: String?,
        val customerName: String?,
        val items: List<EscPosEngine.BillItem>,
        val extensionNo: Int?
    )

    /**
     * Runs the same local dedup, lock and claim sequence as printQueuedJob, but on items already
     * parsed by the caller. It has no /processing step, and the job id is optional.
     */
    private suspend fun executePrintWithDedup(
        appContext: Context,
        apiBaseUrl: String,
        accessToken: String,
        printerAddress: String,
        paperWidth: Int,
        deviceId: String,
        dispatchKey: String,
        jobId: String?,
        orderId: String?,
        reason: String,
        items: List<EscPosEngine.BillItem>,
        orderNumber: String?,
        tableName: String?,
        customerName: String?,
        printerChannel: String,
        extensionNo: Int? = null,
        requireBackendClaimBeforePrint: Boolean = true
    ): Boolean {
        val key = dispatchKey.trim()
        if (key.isNotBlank()) {
            if (LocalPrintRegistry.isPrinted(appContext, key)) {
                LocalPrintRegistry.logEvent(
                    "DUPLICATE_PREVENTED",
                    reason,
                    orderId = orderId,
                    dispatchKey = key,
                    jobId = jobId,
                    extra = mapOf("exit" to "already_printed_local")
                )
                // This re-ack sits outside the try below, so a network error propagates to the
                // caller. Both callers wrap this call in a try.
                if (!jobId.isNullOrBlank()) {
                    postJson(
                        apiBaseUrl, accessToken,
                        "/print-jobs/$jobId/success",
                        JSONObject().put("printerChannel", "${printerChannel}_reack")
                    )
                }
                return true
            }
            if (LocalPrintRegistry.isPrintedOrActivelyPrinting(appContext, key)) {
                LocalPrintRegistry.logEvent(
                    "DUPLICATE_PREVENTED",
                    reason,
                    orderId = orderId,
                    dispatchKey = key,
                    jobId = jobId,
                    extra = mapOf("exit" to "actively_printing_local")
                )
                return false
            }
            if (!LocalPrintRegistry.tryAcquireInFlight(key)) {
                LocalPrintRegistry.logEvent(
                    "DUPLICATE_PREVENTED",
                    reason,
                    orderId = orderId,
                    dispatchKey = key,
                    jobId = jobId,
                    extra = mapOf("exit" to "in_flight_mutex")
                )
                return false
            }
        }

        return try {
            // The claim is requested only when the caller requires it and both key and device id
            // are present. A lost claim returns false, and the finally releases the lock.
            if (requireBackendClaimBeforePrint && key.isNotBlank() && deviceId.isNotBlank()) {
                val claim = postJson(
                    apiBaseUrl, accessToken,
                    "/print-jobs/claim-key",
                    JSONObject()
                        .put("claimKey", key)
                        .put("deviceId", deviceId)
                )
                if (claim == null || !claim.optBoolean("claimed", false)) {
                    LocalPrintRegistry.logEvent(
                        "DUPLICATE_PREVENTED",
                        reason,
                        orderId = orderId,
                        dispatchKey = key,
                        jobId = jobId,
                        extra = mapOf("exit" to "backend_claim_lost")
                    )
                    return false
                }
            } else if (!requireBackendClaimBeforePrint && key.isNotBlank()) {
                LocalPrintRegistry.logEvent(
                    "PRINT_STARTED",
                    reason,
                    orderId = orderId,
                    dispatchKey = key,
                    jobId = jobId,
                    extra = mapOf("claim" to "skipped_for_offline_payload")
                )
            }

            if (key.isNotBlank()) {
                LocalPrintRegistry.markPrinting(appContext, key, jobId)
            }
            LocalPrintRegistry.logEvent(
                "PRINT_STARTED",
                reason,
                orderId = orderId,
                dispatchKey = key,
                jobId = jobId
            )

            val printed = sendToPrinter(
                appContext, printerAddress, paperWidth,
                items, orderNumber, tableName, customerName, extensionNo
            )
            if (!printed) {
                if (key.isNotBlank()) {
                    LocalPrintRegistry.markFailed(appContext, key, "BLUETOOTH_PRINT_FAILED", jobId)
                    // A claim is released only on the path that took one. Offline payload prints
                    // never claimed the key.
                    if (requireBackendClaimBeforePrint) {
                        releaseClaim(apiBaseUrl, accessToken, key, deviceId)
                    }
                }
                if (!jobId.isNullOrBlank()) {
                    // There is no queued row here, so an empty object is passed and retryCount is
                    // sent as 0.
                    markFailed(apiBaseUrl, accessToken, jobId, JSONObject(), "BLUETOOTH_PRINT_FAILED")
                }
                return false
            }

            if (key.isNotBlank()) {
                LocalPrintRegistry.markPrinted(appContext, key, jobId)
            }
            // Without a job id, the backend is not told about the print, and only the local
            // registry records it.
            if (!jobId.isNullOrBlank()) {
                postJson(
                    apiBaseUrl, accessToken,
                    "/print-jobs/$jobId/success",
                    JSONObject().put("printerChannel", printerChannel)
                )
            }
            LocalPrintRegistry.logEvent(
                "PRINT_COMPLETED",
                reason,
                orderId = orderId,
                dispatchKey = key,
                jobId = jobId
            )
            true
        } catch (err: Exception) {
            if (key.isNotBlank()) {
                LocalPrintRegistry.markFailed(appContext, key, err.message, jobId)
                // As with the printer-failure branch, only a claim that was actually taken is
                // released.
                if (requireBackendClaimBeforePrint) {
                    releaseClaim(apiBaseUrl, accessToken, key, deviceId)
                }
            }
            LocalPrintRegistry.logEvent(
                "PRINT_FAILED",
                reason,
                orderId = orderId,
                dispatchKey = key,
                jobId = jobId,
                extra = mapOf("error" to (err.message ?: "unknown"))
            )
            false
        } finally {
            if (key.isNotBlank()) {
                LocalPrintRegistry.releaseInFlight(key)
            }
        }
    }

    private suspend fun sendToPrinter(
        appContext: Context,
        printerAddress: String,
        paperWidth: Int,
        items: List<EscPosEngine.BillItem>,
        orderNumber: String?,
        tableName: String?,
        customerName: String?,
        extensionNo: Int? = null
    ): Boolean {
        // printerAddress and the single copy count are handed to PrintQueue. Only the success flag
        // of its result is returned, and the failure detail is dropped.
        val pool = ConnectionPool(appContext)
        val queue = PrintQueue(pool)
        // A new pool and queue are built on every call. tokenNumber is the last six characters of
        // orderNumber, e.g. "AB123456" gives "123456". A non-positive extensionNo is dropped.
        val escpos = EscPosEngine(paperWidth).buildKOT(
            items = items,
            orderNumber = orderNumber,
            tableName = tableName,
            tokenNumber = orderNumber?.takeLast(6),
            customerName = customerName,
            extensionNo = extensionNo?.takeIf { it > 0 }
        )
        val result = queue.enqueueAndAwait(escpos, printerAddress, 1)
        return result.isSuccess
    }

    /**
     * Example: with no dispatchKey, orderId "o1", kotType "add" and version 3, this gives
     * "qr-kot:o1:ADD:3". With version 0 it gives "qr-kot:o1:ADD:1". A blank orderId gives "",
     * which turns dedup off.
     */
    private fun resolveDispatchKey(payload: JSONObject, orderId: String?): String {
        payload.optStringOrNull("dispatchKey")?.let { return it }
        val oid = orderId?.trim().orEmpty()
        if (oid.isBlank()) return ""
        val kotType = payload.optStringOrNull("kotType")?.uppercase() ?: "NEW"
        val version = payload.optInt("version", 0).takeIf { it > 0 }
        return buildDispatchKey(oid, kotType, version)
    }

    /**
     * ADD and CANCEL keys carry a version, defaulting to 1. Every other type, including unknown
     * ones, collapses to the single NEW key for the order, so a version is ignored for those
     * types.
     */
    private fun buildDispatchKey(orderId: String, kotType: String, version: Int?): String {
        val oid = orderId.trim()
        return when (kotType.uppercase()) {
            "ADD", "CANCEL" -> "qr-kot:$oid:$kotType:${version ?: 1}"
            else -> "qr-kot:$oid:NEW"
        }
    }

    /**
     * Looks for a top-level dispatchKey first, then one inside payload, and returns "" when
     * neither is present.
     */
    private fun dispatchKeyOf(job: JSONObject): String =
        job.optStringOrNull("dispatchKey")
            ?: job.optJSONObject("payload")?.optStringOrNull("dispatchKey")
            ?: ""

    /**
     * Frees a backend claim-key so that another device or a later pass can claim it. The reply is
     * ignored, but network errors propagate, which is why the failure path in printQueuedJob wraps
     * it in runCatching.
     */
    private fun releaseClaim(apiBaseUrl: String, token: String, dispatchKey: String, deviceId: String) {
        if (dispatchKey.isBlank() || deviceId.isBlank()) return
        postJson(
            apiBaseUrl,
            token,
            "/print-jobs/release-key",
            JSONObject().put("claimKey", dispatchKey).put("deviceId", deviceId)
        )
    }

    /**
     * Returns the first positive explicit extensionNo, checking payload, then the job's nested
     * payload, then the job. Otherwise it derives a value from an ADD version.
     */
    private fun extensionNoOf(payload: JSONObject?, job: JSONObject? = null): Int? {
        val nested = job?.optJSONObject("payload")
        // Each optInt defaults to 0, so an entry is null only when its object is null, and 0 is
        // filtered out by the positive check.
        val direct = listOf(
            payload?.optInt("extensionNo", 0),
            nested?.optInt("extensionNo", 0),
            job?.optInt("extensionNo", 0)
        ).firstOrNull { it != null && it > 0 }
        if (direct != null) return direct
        val kotType = listOf(
            payload?.optStringOrNull("kotType"),
            job?.optStringOrNull("kotType"),
            nested?.optStringOrNull("kotType")
        ).firstOrNull { !it.isNullOrBlank() }?.uppercase()
        // Versions are checked in this order: payload.version, nested orderVersion, nested
        // version, then job.version. The first positive one is used, and 0 means none.
        val version = listOf(
            payload?.takeIf { it.has("version") }?.optInt("version", 0),
            nested?.takeIf { it.has("orderVersion") }?.optInt("orderVersion", 0),
            nested?.takeIf { it.has("version") }?.optInt("version", 0),
            job?.takeIf { it.has("version") }?.optInt("version", 0)
        ).firstOrNull { it != null && it > 0 } ?: 0
        // Example: an ADD at version 3 prints extension 2. An ADD with version 1, 0 or missing
        // prints extension 1, and any non-ADD has no extension.
        if (kotType == "ADD" && version >= 2) return version - 1
        if (kotType == "ADD") return 1
        return null
    }

    /**
     * Resolves what to print for a claimed job. Items come from its payload when present;
     * otherwise the order is fetched and its items are used, or for ADD only the matching add-on
     * segment.
     */
    private fun buildPrintableJob(
        apiBaseUrl: String,
        token: String,
        job: JSONObject
    ): PrintableJob {
        val payload = job.optJSONObject("payload") ?: JSONObject()
        val kotType = listOf(
            job.optStringOrNull("kotType"),
            payload.optStringOrNull("kotType")
        ).firstOrNull { !it.isNullOrBlank() }?.uppercase() ?: "NEW"

        var order: JSONObject? = null
        var itemsArray = payload.optJSONArray("items")
        if (itemsArray == null || itemsArray.length() == 0) {
            val orderId = job.optString("orderId", "").trim()
            if (orderId.isNotBlank()) {
                // The order is fetched only when the payload has no items. customerName is
                // therefore null whenever the payload carried its own items.
                order = unwrapData(getJson(apiBaseUrl, token, "/orders/$orderId"))
                // For an ADD job, printing all order items would repeat earlier rounds, so only
                // one segment's items are taken.
                itemsArray = if (kotType == "ADD") {
                    addonItemsFromOrderSegments(order, job, payload)
                } else {
                    order.optJSONArray("items")
                }
            }
        }
        val items = parseItems(itemsArray)
        if (items.isEmpty()) throw IllegalStateException("no_printable_items")

        // orderNumber comes from the job, then the order. tableName comes from the job, then the
        // payload, then the order table as "T<number>".
        return PrintableJob(
            orderNumber = job.optStringOrNull("orderNumber") ?: order?.optStringOrNull("orderNumber"),
            tableName = job.optStringOrNull("tableName")
                ?: payload.optStringOrNull("tableName")
                ?: tableNameFromOrder(order),
            customerName = order?.optStringOrNull("customerName"),
            items = items,
            extensionNo = extensionNoOf(null, job)
        )
    }

    /**
     * Picks the items of one non-initial segment of qrOrderSegments. The target version is the
     * first positive value of payload orderVersion, payload version, then job version.
     */
    private fun addonItemsFromOrderSegments(
        order: JSONObject?,
        job: JSONObject,
        payload: JSONObject
    ): JSONArray {
        if (order == null) return JSONArray()
        val segments = order.optJSONArray("qrOrderSegments") ?: return JSONArray()
        val targetVersion = listOf(
            payload.optInt("orderVersion", 0),
            payload.optInt("version", 0),
            job.optInt("version", 0)
        ).firstOrNull { it > 0 } ?: 0
        // Example: with segments [initial v1, add v2, add v3], a target of 2 returns the v2 items.
        // A matching segment without an items array gives an empty array, not the fallback.
        if (targetVersion > 0) {
            for (i in 0 until segments.length()) {
                val segment = segments.optJSONObject(i) ?: continue
                if (segment.optString("kind", "") == "initial") continue
                if (segment.optInt("version", 0) == targetVersion) {
                    return segment.optJSONArray("items") ?: JSONArray()
                }
            }
        }
        // With no target, or no segment of that version, the last non-initial segment in array
        // order is used. In the example above, a target of 5 returns the v3 items.
        for (i in segments.length() - 1 downTo 0) {
            val segment = segments.optJSONObject(i) ?: continue
            if (segment.optString("kind", "") != "initial") {
                return segment.optJSONArray("items") ?: JSONArray()
            }
        }
        return JSONArray()
    }

    /**
     * Turns item rows into BillItems and skips entries that are not objects. Returns an empty list
     * for a null array, and callers treat an empty result as nothing to print.
     */
    private fun parseItems(arr: JSONArray?): List<EscPosEngine.BillItem> {
        if (arr == null) return emptyList()
        val out = ArrayList<EscPosEngine.BillItem>()
        for (i in 0 until arr.length()) {
            val row = arr.optJSONObject(i) ?: continue
            val menuItem = row.optJSONObject("menuItem")
            // Name is taken from menuItem.name, then snapshotName, customName and name, and falls
            // back to "Item". A null menuItem is fine because optStringOrNull accepts a null
            // receiver.
            val name = menuItem.optStringOrNull("name")
                ?: row.optStringOrNull("snapshotName")
                ?: row.optStringOrNull("customName")
                ?: row.optStringOrNull("name")
                ?: "Item"
            // Uses "quantity", else "qty", else 1, then raises anything below 1 to 1. For example,
            // 0 or -2 print as 1.
            val qty = row.optInt("quantity", row.optInt("qty", 1)).coerceAtLeast(1)
            // Row price wins, then menuItem price, then 0.0.
            val price = row.optDouble("price", menuItem?.optDouble("price", 0.0) ?: 0.0)
            val notes = row.optString("notes", "")
            out.add(EscPosEngine.BillItem(name, qty, price, notes))
        }
        return out
    }

    private fun tableNameFromOrder(order: JSONObject?): String? {
        val table = order?.optJSONObject("table") ?: return null
        val number = table.optStringOrNull("tableNumber") ?: return null
        // Example: a tableNumber of "12" gives "T12". The result is null when the order has no
        // table object or number.
        return "T$number"
    }

    /**
     * Returns the "data" object of an API envelope. When data is missing or not an object, for
     * example an array, the whole body is returned.
     */
    private fun unwrapData(body: JSONObject): JSONObject =
        when (val d = body.opt("data")) {
            is JSONObject -> d
            else -> body
        }

    /**
     * Sends retryCount exactly as found on the job, without incrementing it, and cuts the reason
     * to 120 characters. Network errors propagate to the caller.
     */
    private fun markFailed(apiBaseUrl: String, token: String, id: String, job: JSONObject, reason: String) {
        val retryCount = job.optInt("retryCount", 0)
        postJson(
            apiBaseUrl, token, "/print-jobs/$id/fail",
            JSONObject()
                .put("retryCount", retryCount)
                .put("failureReason", reason.take(120))
        )
    }

    /**
     * Non-2xx answers, including 401/403, become an empty object, so callers cannot tell them from
     * an empty reply. Network errors and malformed JSON still throw.
     */
    internal fun getJson(apiBaseUrl: String, token: String, path: String): JSONObject =
        requestJson(apiBaseUrl, token, "GET", path, null) ?: JSONObject()

    /**
     * URLEncoder uses form encoding, so a space becomes '+'.
     */
    internal fun urlEncode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Returns null for a missing key, a JSON null, blank text, or the literal text "null" after
     * trimming. For example, "  null " gives null.
     */
    private fun JSONObject?.optStringOrNull(key: String): String? {
        if (this == null || !has(key) || isNull(key)) return null
        return optString(key, "").trim().takeIf { it.isNotEmpty() && it != "null" }
    }

    /**
     * Returns null for any non-2xx answer and an empty object for a blank 2xx body.
     */
    private fun postJson(
        apiBaseUrl: String,
        token: String,
        path: String,
        body: JSONObject
    ): JSONObject? = requestJson(apiBaseUrl, token, "POST", path, body)

    private fun requestJson(
        apiBaseUrl: String,
        token: String,
        method: String,
        path: String,
        body: JSONObject?
    ): JSONObject? {
        // The path is appended to the base as given, so it must already carry its query string and
        // encoding.
        val url = URL("$apiBaseUrl$path")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Connect timeout is 12 s and read timeout is 30 s. A timeout throws out of this
            // method.
            connection.connectTimeout = 12_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            if (body != null) {
                connection.doOutput = true
                // OutputStreamWriter without a charset uses the platform default, which is UTF-8
                // on Android.
                OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
            }
            // Reading the status code sends the request. Error responses are read from
            // errorStream, which may be null, giving an empty raw string.
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return when (code) {
                401, 403 -> {
                    // The token and sessionGeneration are cleared only when authClearContext has
                    // been set. Once cleared, processOnce stops at its token check until a new
                    // token is stored. Errors while clearing are swallowed, and the call still
                    // returns null.
                    try {
                        authClearContext
                            ?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            ?.edit()
                            ?.putString("accessToken", "")
                            ?.putInt("sessionGeneration", 0)
                            ?.apply()
                    } catch (_: Exception) {
                    }
                    null
                }
                in 200..299 -> if (raw.isBlank()) JSONObject() else JSONObject(raw)
                else -> null
            }
        } finally {
            // Runs on every exit, including exceptions thrown while writing or parsing.
            connection.disconnect()
        }
    }
}
