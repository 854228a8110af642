/*
 * Runs a print of a kitchen ticket from a notification inside a foreground service, so the print
 * can go on without the app's screen. Each start takes the job identifiers from the intent, or
 * from the values cached in shared preferences. It then shows a silent ongoing notification, takes
 * a 90-second wake lock and launches a print coroutine on the IO dispatcher. A shared counter of
 * running jobs decides when that notification goes away. Each job stops only its own start
 * request.
 */
package com.cymeto.native_.printing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicInteger
import com.syravel.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class QrKotPrintForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Returns START_NOT_STICKY, so the system does not recreate the service after killing it, and a
   * print cut off that way is not retried here.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Blank or whitespace-only extras count as missing, and the reason then defaults to
    // notification-print-now.
    val reason = intent?.getStringExtra(EXTRA_REASON)?.trim()?.takeIf { it.isNotBlank() } ?: "notification-print-now"
    // Fall back to the values cached with the last notification when the intent carries none.
    val printJobId = intent?.getStringExtra(EXTRA_PRINT_JOB_ID)?.trim()?.takeIf { it.isNotBlank() }
      ?: prefs.getString("lastNotificationPrintJobId", null)?.trim()?.takeIf { it.isNotBlank() }
    val orderId = intent?.getStringExtra(EXTRA_ORDER_ID)?.trim()?.takeIf { it.isNotBlank() }
      ?: prefs.getString("lastNotificationOrderId", null)?.trim()?.takeIf { it.isNotBlank() }
    val kotPayload = intent?.getStringExtra(EXTRA_KOT_PAYLOAD)?.trim()?.takeIf { it.isNotBlank() }
      ?: prefs.getString("lastNotificationKotPayload", null)?.trim()?.takeIf { it.isNotBlank() }

    try {
      ensureChannel()
      // A failure here is only logged, and the print below still runs even if the service never
      // became foreground.
      startForeground(NOTIFICATION_ID, notification())
    } catch (err: Exception) {
      Log.w(TAG, "startForeground failed: ${err.message}")
    }

    NotificationPrintReceiver.holdWakeLock(this, "foreground-service", 90_000L)

    // Incremented before the coroutine starts, so the count already includes this job when its
    // finally block decrements it.
    runningJobs.incrementAndGet()
    scope.launch {
      try {
        // Retry with increasing delays until a print succeeds.
        val retryDelaysMs = longArrayOf(0L, 2_000L, 5_000L)
        for (delayMs in retryDelaysMs) {
          if (delayMs > 0L) delay(delayMs)
          // An exception from any attempt leaves the loop for the catch below, so the remaining
          // retries are skipped.
          val printed = QrKotNativeWorker.processNotificationPrintAction(
            context = applicationContext,
            printJobId = printJobId,
            orderId = orderId,
            kotPayloadJson = kotPayload,
            reason = reason
          )
          if (printed) break
        }
      } catch (err: Exception) {
        Log.w(TAG, "processNotificationPrintAction failed: ${err.message}")
      } finally {
        // Runs on success, exhaustion or exception. The last running job removes the ongoing
        // notification, so it never outlives the jobs and never ends another tap's print early.
        if (runningJobs.decrementAndGet() == 0) stopForegroundCompat()
        // stopSelf with this startId stops the service only if no later start request has arrived,
        // so overlapping taps keep it alive.
        stopSelf(startId)
      }
    }

    return START_NOT_STICKY
  }

  private fun stopForegroundCompat() {
    try {
      // STOP_FOREGROUND_REMOVE drops the ongoing notification along with the foreground state, and
      // any exception is ignored.
      stopForeground(STOP_FOREGROUND_REMOVE)
    } catch (e: Exception) {
    }
  }

  /**
   * Minimum priority, silent and hidden on the lock screen, and setOnlyAlertOnce keeps repeated
   * startForeground calls with the same id from alerting again.
   */
  private fun notification(): Notification =
    NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("CymeTo Printing Active")
      .setContentText("QR KOT printing service is monitoring pending kitchen tickets.")
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setShowWhen(false)
      .setLocalOnly(true)
      .setVisibility(NotificationCompat.VISIBILITY_SECRET)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .build()

  /**
   * Channels exist only from Android O, and creating one again with an existing id leaves the
   * user's importance and sound settings as they are, so repeating this on each start is harmless.
   */
  private fun ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java)
    manager!!.createNotificationChannel(
      NotificationChannel(
        CHANNEL_ID,
        "CymeTo QR Printing",
        NotificationManager.IMPORTANCE_MIN
      ).apply {
        setSound(null, null)
        enableVibration(false)
        setShowBadge(false)
      }
    )
  }

  companion object {
    private const val TAG = "CymeTo_QR_KOT_FGS"
    private const val PREFS = "cymeto_qr_kot_native_config"
    const val CHANNEL_ID = "CYMETO_QR_PRINTING"
    const val NOTIFICATION_ID = 2401
    const val EXTRA_PRINT_JOB_ID = "printJobId"
    const val EXTRA_ORDER_ID = "orderId"
    const val EXTRA_KOT_PAYLOAD = "kotPayload"
    const val EXTRA_REASON = "reason"
  }
  /**
   * SupervisorJob keeps one failed print coroutine from cancelling the others in this scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Counts print coroutines still running across all start requests, and the foreground
   * notification is removed only when this returns to zero.
   */
  private val runningJobs = AtomicInteger()
}
