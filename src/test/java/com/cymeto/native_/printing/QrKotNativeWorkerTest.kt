package com.cymeto.native_.printing

import com.cymeto.native_.TestBackend
import com.cymeto.native_.TestPrinter
import com.syravel.example.JsHost
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
}
