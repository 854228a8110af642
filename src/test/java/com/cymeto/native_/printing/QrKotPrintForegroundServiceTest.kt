/*
 * Robolectric tests that start QrKotPrintForegroundService the way Android does and check what
 * reaches a fake printer and a fake backend. Each test instance gets its own printer and a backend
 * seeded with two orders and one pending job each, saves the native config before any start, and
 * closes both afterwards. print() starts the service from an intent naming either a notification
 * KOT payload or a backend job, then waits for it to stop itself. The checks read the printer's
 * output and count the backend's request lines.
 */
package com.cymeto.native_.printing

import android.content.Intent
import com.cymeto.native_.TestBackend
import com.cymeto.native_.TestPrinter
import com.syravel.example.JsHost
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrKotPrintForegroundServiceTest {
  private val host = JsHost()
  private val printer = TestPrinter()
  /**
   * Each job's dispatchKey has the same form as the claimKey the second test posts for o2.
   */
  private val backend = TestBackend(
    """{"accessToken":"tok","orders":[
      {"id":"o1","orderNumber":"QR240517","table":{"tableNumber":"12"},"items":[{"menuItem":{"name":"Paneer Tikka","price":240},"quantity":2}]},
      {"id":"o2","orderNumber":"QR240518","items":[{"name":"Dal Makhani","price":180,"quantity":1}]}],
    "printJobs":[
      {"id":"pj1","orderId":"o1","kotType":"NEW","dispatchKey":"qr-kot:o1:NEW","retryCount":0,"payload":{"kotType":"NEW"}},
      {"id":"pj2","orderId":"o2","kotType":"NEW","dispatchKey":"qr-kot:o2:NEW","retryCount":0,"payload":{"kotType":"NEW"}}]}"""
  )

  init {
    // The intents in these tests carry no backend URL or printer address, so the service has only
    // this stored config to go on.
    host.call("CymetoPrinter", "saveQrKotNativeConfig", JSONObject(mapOf(
      "apiBaseUrl" to backend.baseUrl, "accessToken" to "tok", "printerAddress" to printer.address,
      "deviceId" to "tablet-1", "sessionGeneration" to 1,
    )))
  }

  @After fun close() { printer.close(); backend.close() }

  /** Starts the service as Android would and waits until it stops itself. */
  private fun print(vararg extras: Pair<String, String>) {
    val intent = Intent(host.app, QrKotPrintForegroundService::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }
    val service = Robolectric.buildService(QrKotPrintForegroundService::class.java, intent).create().startCommand(0, 1).get()
    // The start command must already have put the service in the foreground under its own
    // notification id.
    assertEquals(QrKotPrintForegroundService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
    assertTrue(host.runUntil(30_000) { shadowOf(service).isStoppedBySelf })
    assertTrue(shadowOf(service).isForegroundStopped)
  }

  /**
   * Counts request lines that hold part, e.g. "POST /print-jobs/pj1/success 200" once per
   * successful acknowledgement of pj1.
   */
  private fun requests(part: String) = backend.requests().count { part in it }

  @Test
  fun printsTheNotificationKotPayloadOnceAndAcksItsJob() {
    val payload = JSONObject(mapOf(
      "orderId" to "o1", "printJobId" to "pj1", "orderNumber" to "QR240517", "tableName" to "T12",
      "lines" to listOf(mapOf("name" to "Paneer Tikka", "qty" to 2, "price" to 240)),
    )).toString()
    print("kotPayload" to payload, "reason" to "fcm_native_wakeup")
    // Item names reach the printer upper-cased.
    assertTrue(host.runUntil { "PANEER TIKKA" in printer.text() })
    assertTrue(host.runUntil { requests("POST /print-jobs/pj1/success 200") == 1 })
    // The same payload again is not printed a second time; the job is only acknowledged again.
    val printed = printer.bytes().size
    print("kotPayload" to payload)
    assertTrue(host.runUntil { requests("POST /print-jobs/pj1/success 200") == 2 })
    // An unchanged byte count after the second acknowledgement shows that nothing new was sent to
    // the printer.
    assertEquals(printed, printer.bytes().size)
    // The payload path never asks the backend for a claim.
    assertEquals(0, requests("claim-key"))
  }

  @Test
  fun printsTheBackendJobAndPrintsNothingWhenAnotherDeviceHoldsTheClaim() {
    print("printJobId" to "pj1", "orderId" to "o1")
    assertTrue(host.runUntil { "PANEER TIKKA" in printer.text() && requests("POST /print-jobs/pj1/success 200") == 1 })

    // The test claims o2's key as tablet-2 straight through the backend, so the service, running
    // as tablet-1, finds it taken.
    val claim = URL(backend.baseUrl + "/print-jobs/claim-key").openConnection() as HttpURLConnection
    claim.requestMethod = "POST"
    claim.doOutput = true
    claim.setRequestProperty("Authorization", "Bearer tok")
    claim.outputStream.use { it.write("""{"claimKey":"qr-kot:o2:NEW","deviceId":"tablet-2"}""".toByteArray()) }
    assertEquals(200, claim.responseCode)
    print("printJobId" to "pj2", "orderId" to "o2")
    assertFalse("DAL MAKHANI" in printer.text())
    // No request names pj2, so the job is neither acknowledged nor otherwise touched.
    assertEquals(0, requests("/print-jobs/pj2/"))
  }
}
