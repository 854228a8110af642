package com.cymeto.native_.printing

import com.cymeto.native_.TestBackend
import com.cymeto.native_.TestPrinter
import com.syravel.example.JsHost
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrKotNativeWorkerTest {
  @Test
  fun processOncePrintsFreshPendingJobsAndMarksThemPrinted() {
    TestPrinter().use { printer ->
      TestBackend(
        """{"accessToken":"tok","orders":[{"id":"o1","orderNumber":"QR240517","customerName":"Asha","table":{"tableNumber":"12"},
          "items":[{"menuItem":{"name":"Paneer Tikka","price":240},"quantity":2},{"name":"Masala Chai","price":30,"quantity":1}]}],
        "printJobs":[{"id":"pj0","orderId":"o1","kotType":"NEW","createdAt":"2020-01-01T00:00:00Z","payload":{"items":[{"name":"Old Lassi"}]}},
          {"id":"pj1","orderId":"o1","kotType":"NEW","dispatchKey":"qr-kot:o1:NEW","retryCount":0,"payload":{"kotType":"NEW"}}]}"""
      ).use { backend ->
        val host = JsHost()
        host.call("CymetoPrinter", "saveQrKotNativeConfig", JSONObject(mapOf(
          "apiBaseUrl" to backend.baseUrl + "/", "accessToken" to "tok", "printerAddress" to printer.address, "deviceId" to "tablet-1",
        )))
        runBlocking { QrKotNativeWorker.processOnce(host.app, "queue-sweep") }
        assertTrue(host.runUntil { "MASALA CHAI" in printer.text() && backend.requests().any { "POST /print-jobs/pj1/success 200" in it } })
        assertTrue(printer.text().contains("PANEER TIKKA") && printer.text().contains("T12"))
        // The job older than 2 hours is left alone.
        assertTrue(backend.requests().none { "pj0" in it } && "OLD LASSI" !in printer.text())
      }
    }
  }

  @Test
  fun networkErrorsFallThroughInsteadOfEndingThePass() {
    val host = JsHost()
    // A port nothing listens on: every API call fails to connect.
    val offline = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    host.call("CymetoPrinter", "saveQrKotNativeConfig", JSONObject(mapOf(
      "apiBaseUrl" to offline, "accessToken" to "tok", "printerAddress" to "tcp://127.0.0.1:9", "deviceId" to "tablet-1",
    )))
    runBlocking {
      // Print Now with no payload: the order's pending jobs and the queue can't be fetched, and the tap ends as not printed.
      assertFalse(QrKotNativeWorker.processNotificationPrintAction(host.app, "pj1", "o1", null))
      // A job printed earlier counts as done even when its re-ack can't reach the backend.
      LocalPrintRegistry.markPrinted(host.app, "qr-kot:o1:NEW", "pj1")
      assertTrue(QrKotNativeWorker.printQueuedJob(host.app, offline, "tok", "tcp://127.0.0.1:9", 32, "tablet-1",
        JSONObject("""{"id":"pj1","orderId":"o1","dispatchKey":"qr-kot:o1:NEW"}"""), "queue-sweep"))
    }
  }
}
