/*
 * Robolectric tests that send notification-action broadcasts straight to
 * QrNotificationActionReceiver and check where each tap goes, depending on whether the context
 * reports JS as running. With JS stopped, View order is stored for JS to consume later and
 * MainActivity is opened, and Print now starts the foreground print service. With JS running,
 * Print now becomes a JS event and starts no service.
 */
package com.cymeto.native_.printing

import android.content.Context
import android.content.Intent
import com.syravel.MainActivity
import com.syravel.example.JsHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrNotificationActionReceiverTest {
  private val host = JsHost().apply { modules }

  private fun tap(action: String) {
    // The padded " pj_1 " comes back as "pj_1" in every check below, so the receiver trims it.
    host.app.sendBroadcast(
      Intent(action).setClass(host.app, QrNotificationActionReceiver::class.java)
        .putExtra("orderId", "ord_1").putExtra("printJobId", " pj_1 ").putExtra("tableName", "T5"),
    )
    host.runUntil { true }
  }

  @Test
  fun viewOrderWhileJsIsNotRunningStoresTheActionAndOpensTheApp() {
    host.reactContext.setJsRunning(false)
    tap(QrNotificationActionReceiver.ACTION_VIEW_QR_ORDER)
    val launch = shadowOf(host.app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertEquals("view_order", launch.getStringExtra("qrNotificationAction"))
    assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    // The stored action is handed out once: the second consume gives null.
    val pending = JsHost.toJson(host.call("CymetoPrinter", "consumePendingQrNotificationAction")!!.value) as JSONObject
    assertEquals("view_order ord_1 pj_1 T5", listOf("action", "orderId", "printJobId", "tableName").joinToString(" ") { pending.getString(it) })
    assertNull(host.call("CymetoPrinter", "consumePendingQrNotificationAction")!!.value)
    assertTrue(host.events.isEmpty())
  }

  @Test
  fun printNowStartsThePrintServiceOnlyWhileJsIsNotRunning() {
    // The last notification payload in this preferences file is passed on to the service as its
    // kotPayload extra.
    host.app.getSharedPreferences("cymeto_qr_kot_native_config", Context.MODE_PRIVATE).edit()
      .putString("lastNotificationKotPayload", "{\"lines\":[]}").apply()
    host.reactContext.setJsRunning(false)
    tap(QrNotificationActionReceiver.ACTION_PRINT_QR_KOT)
    val fgs = shadowOf(host.app).nextStartedService
    assertEquals(QrKotPrintForegroundService::class.java.name, fgs.component!!.className)
    assertEquals("pj_1", fgs.getStringExtra("printJobId"))
    assertEquals("{\"lines\":[]}", fgs.getStringExtra("kotPayload"))
    assertEquals("notification-print-now", fgs.getStringExtra("reason"))

    // With JS running, the tap goes to JS as an event and no service is started.
    host.reactContext.setJsRunning(true)
    tap(QrNotificationActionReceiver.ACTION_PRINT_QR_KOT)
    // The earlier started service was already taken off the queue above, so null here means this
    // tap started none.
    assertNull(shadowOf(host.app).nextStartedService)
    val (name, data) = host.events.single()
    assertEquals("RasoiQrNotificationAction", name)
    assertEquals("print_now", (JsHost.toJson(data) as JSONObject).getString("action"))
  }
}
