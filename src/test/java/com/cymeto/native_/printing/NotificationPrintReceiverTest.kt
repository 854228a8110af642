/*
 * Feeds FCM data messages straight into NotificationPrintReceiver and checks their effects in one
 * ordered scenario. A QR order posts a Hindi notification, is spoken through TextToSpeech after
 * the chime delay, offers view and print actions, and starts QrKotPrintForegroundService with the
 * job id and KOT payload. Repeating the dispatch key starts printing again without a second alert.
 * A message of another type does nothing, and once preferences mark the app as in the foreground
 * an order still alerts but starts no service.
 */
package com.cymeto.native_.printing

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.google.firebase.messaging.RemoteMessage
import com.syravel.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationPrintReceiverTest {
  @Test
  fun qrOrderAlertsOncePerDispatchKeyAndStartsPrintServiceWhileInBackground() {
    val app = RuntimeEnvironment.getApplication()
    val nm = app.getSystemService(NotificationManager::class.java)
    // Built and created so the service's onCreate runs before any message arrives.
    val fcm = Robolectric.buildService(NotificationPrintReceiver::class.java).create().get()
    val order = mapOf(
      "type" to "qr_order", "dispatchKey" to "qr-kot:ord_1:NEW", "printJobId" to "pj_1", "orderId" to "ord_1",
      "tableName" to "Table 5", "itemCount" to "2", "kotPayload" to "{\"orderId\":\"ord_1\"}",
    )

    fcm.onMessageReceived(RemoteMessage(order))
    // single fails unless exactly one notification was posted.
    val n = shadowOf(nm).allNotifications.single()
    assertEquals("नया QR ऑर्डर", n.extras.getString("android.title"))
    // The 5 from tableName "Table 5" appears as the table number in the Hindi text.
    assertEquals("नया क्यूआर ऑर्डर प्राप्त हुआ है। टेबल नंबर 5। कृपया ऑर्डर देखें।", n.extras.getString("android.text"))
    // The TTS engine reports ready, as a device's does; the announcement is spoken after the 300 ms chime delay.
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    assertEquals(listOf(n.extras.getString("android.text")), tts.spokenTextList)
    assertEquals(listOf("ऑर्डर देखें", "अभी प्रिंट करें"), n.actions.map { it.title.toString() })
    assertEquals(
      listOf(QrNotificationActionReceiver.ACTION_VIEW_QR_ORDER, QrNotificationActionReceiver.ACTION_PRINT_QR_KOT),
      n.actions.map { shadowOf(it.actionIntent).savedIntent.action },
    )
    // View opens the app itself, which records the action for JS.
    val view = shadowOf(n.actions[0].actionIntent)
    assertTrue(view.isActivityIntent)
    // Creating MainActivity with the view intent is what stores "view_order" under pendingAction.
    Robolectric.buildActivity(MainActivity::class.java, view.savedIntent).create()
    assertEquals("view_order", app.getSharedPreferences("cymeto_qr_notification_actions", Context.MODE_PRIVATE).getString("pendingAction", null))
    // nextStartedService takes the oldest pending started intent, here the one from the first
    // message.
    val started = shadowOf(app).nextStartedService
    assertEquals(QrKotPrintForegroundService::class.java.name, started.component!!.className)
    assertEquals("pj_1", started.getStringExtra("printJobId"))
    assertEquals("{\"orderId\":\"ord_1\"}", started.getStringExtra("kotPayload"))

    // The same dispatch key again: no second alert, but printing is still started.
    nm.cancelAll()
    fcm.onMessageReceived(RemoteMessage(order))
    assertEquals(0, shadowOf(nm).size())
    assertEquals("ord_1", shadowOf(app).nextStartedService.getStringExtra("orderId"))

    // Non-QR messages are ignored; with the app in the foreground a new order alerts but starts no service.
    fcm.onMessageReceived(RemoteMessage(mapOf("type" to "CHAT", "orderId" to "ord_2")))
    app.getSharedPreferences("cymeto_qr_kot_native_config", Context.MODE_PRIVATE).edit()
      .putBoolean("appForeground", true).apply()
    fcm.onMessageReceived(RemoteMessage(mapOf("type" to "NEW_QR_ORDER", "orderId" to "ord_3")))
    // The single notification is the ord_3 alert; the CHAT message posted none.
    assertEquals(1, shadowOf(nm).size())
    assertNull(shadowOf(app).nextStartedService)
  }
}
