/*
 * Tries to print a notification-triggered order and returns true at the first path that reports
 * success. It reads its settings from private shared preferences and stops early if printing is
 * disabled or the settings are incomplete. It then tries, in order, the inline KOT payload, the
 * single pending job matching printJobId, and finally the pending jobs for orderId. It logs when
 * nothing is printed.
 */
package com.cymeto.native_.printing

import android.content.Context
import com.cymeto.native_.printer.normalizePaperWidthChars
import org.json.JSONArray

suspend fun processNotificationPrintActionBody(
    context: Context,
    reason: String,
    orderId: String?,
    kotPayloadJson: String?,
    printJobId: String?,
): Boolean {
    val app = context.applicationContext
    QrKotNativeWorker.authClearContext = app

    val prefs = app.getSharedPreferences("cymeto_qr_kot_native_config", Context.MODE_PRIVATE)
    // A missing key counts as enabled, so only a stored false turns printing off, and that returns
    // false without logging.
    if (!prefs.getBoolean("enabled", true)) {
        return false
    }

    val apiBaseUrl = prefs.getString("apiBaseUrl", null)?.trim()?.trimEnd('/')
    val accessToken = prefs.getString("accessToken", null)?.trim()
    val printerAddress = prefs.getString("printerAddress", null)?.trim()
    val paperWidth = normalizePaperWidthChars(prefs.getInt("paperWidth", 32))
    // deviceId can be empty, since the guard below never checks it.
    val deviceId = prefs.getString("deviceId", null)?.trim().orEmpty()
    val sessionGeneration = prefs.getInt("sessionGeneration", 0)

    // sessionGeneration defaults to 0, so it must have been set to a positive value. These null
    // checks also let the values be passed below as non-null.
    if (sessionGeneration <= 0 || apiBaseUrl.isNullOrBlank() || accessToken.isNullOrBlank() || printerAddress.isNullOrBlank()) {
        LocalPrintRegistry.logEvent(
            "PRINT_BLOCKED",
            reason,
            orderId,
            extra = mapOf("exit" to "missing_native_config", "sessionGeneration" to sessionGeneration.toString()),
        )
        return false
    }

    // If the direct print returns false, control falls through to the queue lookups.
    if (!kotPayloadJson.isNullOrBlank() &&
        QrKotNativeWorker.printDirectFromKotPayload(
            app,
            apiBaseUrl,
            accessToken,
            printerAddress,
            paperWidth,
            deviceId,
            kotPayloadJson,
            reason,
        )
    ) {
        return true
    }

    val targetJobId = printJobId?.trim().orEmpty()
    if (targetJobId.isNotBlank()) {
        // The query asks for one job by id, but the loop still compares the id, reading "id" first
        // and then "_id".
        val pendingResponse = QrKotNativeWorker.getJson(
            apiBaseUrl,
            accessToken,
            "/print-jobs/pending?limit=1&printJobId=${QrKotNativeWorker.urlEncode(targetJobId)}",
        )
        // A response without a "data" array is treated as empty.
        val pendingJobs = pendingResponse.optJSONArray("data") ?: JSONArray()
        for (i in 0 until pendingJobs.length()) {
            val queued = pendingJobs.optJSONObject(i) ?: continue
            val id = queued.optString("id", queued.optString("_id", "")).trim()
            if (id != targetJobId) {
                continue
            }
            if (QrKotNativeWorker.isPendingJobFresh(queued) &&
                QrKotNativeWorker.printQueuedJob(
                    app,
                    apiBaseUrl,
                    accessToken,
                    printerAddress,
                    paperWidth,
                    deviceId,
                    queued,
                    reason,
                )
            ) {
                return true
            }
            // A matching job that is stale or fails to print ends the search without retrying, and
            // control falls through to the order sweep.
            break
        }
    }

    val targetOrderId = orderId?.trim().orEmpty()
    if (targetOrderId.isNotBlank() &&
        QrKotNativeWorker.printPendingJobsForOrder(
            app,
            apiBaseUrl,
            accessToken,
            printerAddress,
            paperWidth,
            deviceId,
            targetOrderId,
            reason,
        )
    ) {
        return true
    }

    // This is reached only when every path was skipped or returned false.
    LocalPrintRegistry.logEvent(
        "PRINT_SKIPPED",
        reason,
        orderId,
        jobId = printJobId,
        extra = mapOf("exit" to "no_target_job_no_queue_sweep"),
    )
    return false
}
