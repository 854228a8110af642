/*
 * Handles the two buttons on a QR order notification, after trimming the extras and turning blank
 * values into null. Viewing the order records the action, brings the main activity to the front
 * with the identifiers and emits the action to JS if it is ready. Printing takes a wake lock and
 * records and emits the same way. When the React side is not ready, it also starts the foreground
 * print service with the payload from the intent or the cached copy. Intents with no action, or an
 * action other than these two, are ignored.
 */
package com.cymeto.native_.printing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.cymeto.native_.printer.CymetoPrinterModule
import com.syravel.MainActivity

class QrNotificationActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    val safeIntent = intent ?: return
    val action = safeIntent.action ?: return
    val orderId =
      safeIntent.getStringExtra(EXTRA_ORDER_ID)?.trim()?.takeIf { it.isNotBlank() }
    val printJobId =
      safeIntent.getStringExtra(EXTRA_PRINT_JOB_ID)?.trim()?.takeIf { it.isNotBlank() }
    val kotPayload =
      safeIntent.getStringExtra(EXTRA_KOT_PAYLOAD)?.trim()?.takeIf { it.isNotBlank() }
    val tableName =
      safeIntent.getStringExtra(EXTRA_TABLE_NAME)?.trim()?.takeIf { it.isNotBlank() }

    when (action) {
      ACTION_VIEW_QR_ORDER -> {
        Log.i(TAG, "View order tapped orderId=$orderId printJobId=$printJobId")
        // The action is stored before the activity launch and emitted after it, so it goes both to
        // storage and, when possible, to JS as an event.
        CymetoPrinterModule.storePendingQrNotificationAction(
          context.applicationContext,
          action = "view_order",
          orderId = orderId,
          printJobId = printJobId,
          kotPayload = kotPayload,
          tableName = tableName
        )
        // NEW_TASK is needed to start an activity from a receiver context, while SINGLE_TOP with
        // CLEAR_TOP reuses an existing MainActivity, clears anything above it and hands it this
        // intent instead of creating another copy.
        val launch = Intent(context, MainActivity::class.java).apply {
          flags = Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP
          // The KOT payload is not put on the launch intent; it goes only to storage and to the
          // emit. Null identifiers are put as null extras.
          putExtra(EXTRA_NOTIFICATION_ACTION, "view_order")
          putExtra(EXTRA_ORDER_ID, orderId)
          putExtra(EXTRA_PRINT_JOB_ID, printJobId)
          putExtra(EXTRA_TABLE_NAME, tableName)
        }
        context.startActivity(launch)
        CymetoPrinterModule.emitQrNotificationActionIfReady(
          context.applicationContext,
          action = "view_order",
          orderId = orderId,
          printJobId = printJobId,
          kotPayload = kotPayload,
          tableName = tableName
        )
      }
      ACTION_PRINT_QR_KOT -> {
        Log.i(TAG, "Print now tapped orderId=$orderId printJobId=$printJobId")

        // 1) Hold a wake lock while the print is handled.
        NotificationPrintReceiver.holdWakeLock(
          context.applicationContext,
          reason = "notification-action-print",
          timeoutMs = 90_000L
        )

        // 2) Record the action and tell JS if it is ready.
        CymetoPrinterModule.storePendingQrNotificationAction(
          context.applicationContext,
          action = "print_now",
          orderId = orderId,
          printJobId = printJobId,
          kotPayload = kotPayload,
          tableName = tableName
        )
        CymetoPrinterModule.emitQrNotificationActionIfReady(
          context.applicationContext,
          action = "print_now",
          orderId = orderId,
          printJobId = printJobId,
          kotPayload = kotPayload,
          tableName = tableName
        )

        // 3) When JS is not ready, hand the print to the foreground service (best-effort).
        if (!CymetoPrinterModule.isReactReady) {
          // Only the payload falls back to the cached copy here. printJobId and orderId go as they
          // are, possibly null, and the service applies its own cached fallbacks to them.
          val payload = kotPayload ?: cachedKotPayload(context.applicationContext)
          val fgs = Intent(context.applicationContext, QrKotPrintForegroundService::class.java).apply {
            putExtra(QrKotPrintForegroundService.EXTRA_REASON, "notification-print-now")
            putExtra(QrKotPrintForegroundService.EXTRA_PRINT_JOB_ID, printJobId)
            putExtra(QrKotPrintForegroundService.EXTRA_ORDER_ID, orderId)
            putExtra(QrKotPrintForegroundService.EXTRA_KOT_PAYLOAD, payload)
          }
          try {
            // From Android O this start must use startForegroundService, which obliges the service
            // to call startForeground soon after; startService covers older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              context.applicationContext.startForegroundService(fgs)
            } else {
              context.applicationContext.startService(fgs)
            }
          } catch (err: Exception) {
            // The system can refuse a foreground-service start from the background, and such a
            // failure is only logged, so no print is handed off in that case.
            Log.w(TAG, "FGS start from notification action failed: ${err.message}")
          }
        }
      }
    }
  }

  /**
   * Reads the same preferences file and key the foreground service uses for its payload fallback,
   * and returns null for a missing or blank value.
   */
  private fun cachedKotPayload(context: Context): String? {
    val prefs = context.getSharedPreferences("cymeto_qr_kot_native_config", Context.MODE_PRIVATE)
    return prefs.getString("lastNotificationKotPayload", null)
      ?.trim()
      ?.takeIf { it.isNotBlank() }
  }

  companion object {
    private const val TAG = "CymeTo_QR_NOTIF_ACTION"
    /**
     * An incoming intent whose action matches neither constant falls through the when and does
     * nothing.
     */
    const val ACTION_PRINT_QR_KOT = "com.cymeto.native.action.PRINT_QR_KOT"
    const val ACTION_VIEW_QR_ORDER = "com.cymeto.native.action.VIEW_QR_ORDER"
    /**
     * The print job, order and payload keys have the same string values as the foreground
     * service's constants, so either set of names reads the same extras.
     */
    const val EXTRA_PRINT_JOB_ID = "printJobId"
    const val EXTRA_ORDER_ID = "orderId"
    const val EXTRA_KOT_PAYLOAD = "kotPayload"
    const val EXTRA_TABLE_NAME = "tableName"
    const val EXTRA_NOTIFICATION_ACTION = "qrNotificationAction"
  }
}
