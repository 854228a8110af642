/*
 * Drives the CymetoPrinter module through JsHost as JavaScript would, and checks the ESC/POS bytes
 * a TestPrinter receives on its socket. call fails unless the call resolved and returns the result
 * as a JSONObject. print adds the printer's address to the options, requires success, then pumps
 * the host until the cut arrives, because the bytes reach the printer after the result. rasters
 * counts GS v 0 images in that text. Render mode and the receipt layout flag are process-wide
 * state that these calls change and later calls read.
 */
package com.cymeto.native_.printer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import com.cymeto.native_.TestPrinter
import com.cymeto.native_.printer.layout.PaperSpec
import com.cymeto.native_.printer.layout.ReceiptLayoutRuntime
import com.cymeto.native_.printer.unicode.UnicodePrintRuntime
import com.syravel.example.JsHost
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintJobsTest {
    private val host = JsHost()
    /**
     * GS V with mode 0, the cut command; a received text that ends in it counts as a finished job.
     */
    private val cut = "\u001DV\u0000"
    /**
     * GS v 0 raster image command with mode 0; the next four bytes give the row width in bytes and
     * the height in dots, low byte first.
     */
    private val raster = "\u001Dv0\u0000"

    /**
     * The assertion message carries the method name and the rejection text, and the cast throws if
     * the resolved value is not a JSON object.
     */
    private fun call(method: String, vararg args: Any?): JSONObject {
        val s = host.call("CymetoPrinter", method, *args)!!
        assertTrue("$method: ${s.message}", !s.rejected)
        return JsHost.toJson(s.value) as JSONObject
    }

    /** Runs [method] against a fresh TestPrinter and returns what it received (each job ends with a cut). */
    private fun print(method: String, options: String): String = TestPrinter().use { p ->
        val r = call(method, JSONObject(options).put("address", p.address))
        assertTrue(r.getBoolean("success"))
        // The assertion fails if the cut never arrives while the host runs.
        assertTrue(host.runUntil { p.text().endsWith(cut) })
        p.text()
    }

    /**
     * Splitting on n headers gives n + 1 pieces, so "xRyRz" with two headers yields 3 pieces and a
     * count of 2.
     */
    private fun rasters(t: String) = t.split(raster).size - 1

    /**
     * Shared KOT payload with one item, table T4 and extension 3, which the KOT test expects as
     * "EXT. 3".
     */
    private val kot = """{"items":[{"name":"Tea","quantity":2}],"tableName":"T4","extensionNo":3}"""

    @Test
    fun printSimpleTestPrintsBodyAndQueueStatusSettles() {
        val t = print("printSimpleTest", "{}")
        assertTrue(t.contains("PRINTER TEST PAGE\nPrinter connected OK\n"))
        // Rebuilt on each call from every queue event emitted so far, kept in emission order as
        // JSON text.
        val status = { host.events.filter { it.first == CymetoPrinterModule.QUEUE_EVENT }.map { JsHost.toJson(it.second).toString() } }
        // The last status must settle to an empty, idle queue; the next check shows a busy state
        // with one outstanding job was reported on the way.
        assertTrue(host.runUntil { status().lastOrNull() == """{"outstanding":0,"busy":false}""" })
        assertTrue(status().contains("""{"outstanding":1,"busy":true}"""))
    }

    @Test
    fun printBillSendsHeaderGstContactQrAndCut() {
        val url = "https://r.example/q"
        // A 16x2 logo on a transparent background with one black pixel at the top left.
        val logo = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.BLACK) }
        val png = ByteArrayOutputStream().also { logo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val t = print(
            "printBill",
            """{"shopName":"Spice Hub","items":[{"name":"Tea","quantity":2,"price":20}],"totalAmount":42,
              "gstBreakdown":{"taxable":40,"cgst":1,"sgst":1,"gstPercent":5},"reviewQrUrl":"$url",
              "phone":"98765","fssaiNumber":"FS1","kotNumber":"K7",
              "logoUrl":"data:image/png;base64,${Base64.encodeToString(png, Base64.NO_WRAP)}"}""",
        )
        // The transparent background prints as white paper.
        assertTrue(t.contains("$raster\u0002\u0000\u0002\u0000\u0080\u0000\u0000\u0000"))
        assertTrue(t.contains("\u001Ba\u0001\u001BE\u0001Spice Hub\n"))
        // gstPercent 5 is split into 2.5% each for CGST and SGST, and amounts print after Rs with
        // two decimals.
        assertTrue(Regex("CGST @ 2\\.5% +Rs 1\\.00\n").containsMatchIn(t))
        assertTrue(Regex("SGST @ 2\\.5% +Rs 1\\.00\n").containsMatchIn(t))
        listOf("Ph: 98765\n", "FSSAI: FS1\n", "KOT No: K7\n").forEach { assertTrue(it, t.contains(it)) }
        // GS ( k blocks in order: model, module size, error correction, store data, print. The
        // store block's length byte is the URL length plus 3 for the "1P0" bytes, so this
        // 19-character URL gives 22, with a high byte of 0.
        val qr = "\u001D(k\u0004\u00001A2\u0000" + "\u001D(k\u0003\u00001C\u0004" + "\u001D(k\u0003\u00001E1" +
            "\u001D(k${(url.length + 3).toChar()}\u00001P0$url" + "\u001D(k\u0003\u00001Q0"
        assertTrue(t.contains(qr))
        assertTrue(t.endsWith(cut))
    }

    @Test
    fun printKotPrintsTimeExtensionAndCut() {
        val t = print("printKOT", kot)
        // A 12-hour time with seconds; ignoring case accepts am or pm.
        assertTrue(Regex("Time: \\d{2}:\\d{2}:\\d{2} (AM|PM)\n", RegexOption.IGNORE_CASE).containsMatchIn(t))
        assertTrue(t.contains("EXT. 3\n"))
        assertTrue(t.endsWith(cut))
    }

    @Test
    fun printMultiKotCountsAFailedPrinter() {
        // The port is free when opened and is released again by use, so a job sent there finds no
        // listener.
        val closed = ServerSocket(0).use { "tcp://127.0.0.1:${it.localPort}" }
        TestPrinter().use { p ->
            val jobs = JSONArray().put(JSONObject(kot).put("address", p.address)).put(JSONObject(kot).put("address", closed))
            val r = call("printMultiKOT", JSONObject().put("jobs", jobs))
            // One failed job makes success false, while total, succeeded and failed still count
            // each job.
            assertEquals(listOf(false, 2, 1, 1), listOf(r.getBoolean("success"), r.getInt("total"), r.getInt("succeeded"), r.getInt("failed")))
            assertTrue(host.runUntil { p.text().contains(" KITCHEN ORDER ") })
        }
    }

    @Test
    fun printUnicodeTestSendsRasterSamplesAndDiag() {
        TestPrinter().use { p ->
            val r = call("printUnicodeTest", JSONObject().put("address", p.address))
            assertTrue(r.getString("diag").startsWith("lang="))
            assertTrue(host.runUntil { p.text().endsWith(cut) })
            val t = p.text()
            // Every Indic sample line (Hindi 4, eight scripts x 3, mixed 4) is a raster line; headers stay text.
            assertEquals(32, rasters(t))
            assertTrue(t.contains("--- Tamil ---\n") && t.contains("Chicken Biryani\n"))
        }
    }

    @Test
    fun hindiItemIsARasterLineUnlessLegacyAscii() {
        val items = """{"items":[{"name":"पनीर टिक्का","quantity":2,"price":180}]}"""
        // Each pair is a render mode and the number of raster lines expected for one Hindi item
        // name.
        for ((mode, expected) in listOf("AUTO" to 1, "UNICODE_BITMAP" to 1, "LEGACY_ASCII_ONLY" to 0)) {
            call("setPrintRenderMode", mode)
            assertEquals(mode, expected, rasters(print("printBill", items)))
            assertEquals(mode, expected, rasters(print("printKOT", items)))
        }
    }

    @Test
    fun receiptLayoutPrintsOneRasterAndIsRefusedInLegacy() {
        // The layout flag is global, so finally clears it even when an assertion fails.
        try {
            assertTrue(call("setReceiptLayoutEnabled", true).getBoolean("enabled"))
            for (method in listOf("printBill", "printKOT")) {
                val t = print(method, kot)
                // ESC @, one GS v 0 image as wide as 58 mm paper, 4 feeds and the cut: no text at all.
                val bytesPerRow = t[6].code + 256 * t[7].code
                val height = t[8].code + 256 * t[9].code
                assertTrue(method, t.startsWith("\u001B@$raster") && bytesPerRow == 384 / 8)
                // 2 bytes of ESC @, 8 of raster header, the image, the feeds and the 3-byte cut;
                // rows of 48 bytes over 500 dots would give 24,017 characters.
                assertEquals(method, 2 + 8 + bytesPerRow * height + 4 + 3, t.length)
            }
            // Legacy mode turns the layout off, and a later attempt to enable it is refused with a
            // reason naming the mode.
            call("setPrintRenderMode", "LEGACY_ASCII_ONLY")
            assertEquals(false, call("getPrintRenderMode").getBoolean("receiptLayoutEnabled"))
            val r = call("setReceiptLayoutEnabled", true)
            assertEquals(listOf(false, "blocked_in_LEGACY_ASCII_ONLY"), listOf(r.getBoolean("enabled"), r.getString("reason")))
            assertEquals(false, ReceiptLayoutRuntime.enabled)
        } finally {
            ReceiptLayoutRuntime.enabled = false
        }
    }

    @Test
    fun previewsArePngsAsWideAsThePaper() {
        for ((method, chars, dots) in listOf(Triple("previewBill", 32, 384), Triple("previewKOT", 42, 576))) {
            val r = call(method, JSONObject(kot).put("paperWidth", chars))
            val png = Base64.decode(r.getString("pngBase64"), Base64.DEFAULT)
            val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
            assertEquals(listOf(dots, dots, dots), listOf(PaperSpec.fromChars(chars).printableWidthDots, r.getInt("width"), bmp.width))
        }
    }

    @Test
    fun renderModesRoundTripAndMapToUnicodeModes() {
        // Each case is the setter, its argument and the expected "renderMode/unicodeRenderMode"
        // pair; "bitmap" is accepted as an alias and an unknown value falls back to AUTO on both
        // sides.
        val cases = listOf(
            Triple("setPrintRenderMode", "bitmap", "UNICODE_BITMAP/AUTO_BITMAP_FOR_UNICODE"),
            Triple("setUnicodeRenderMode", "TEXT_ONLY", "LEGACY_ASCII_ONLY/TEXT_ONLY"),
            Triple("setPrintRenderMode", "nonsense", "AUTO/AUTO"),
        )
        for ((method, mode, expected) in cases) {
            val r = call(method, mode)
            assertEquals(expected, r.getString("renderMode") + "/" + r.getString("unicodeRenderMode"))
            // The change must reach UnicodePrintRuntime.config, not only the returned result.
            assertEquals(expected.substringAfter('/'), UnicodePrintRuntime.config.renderMode.name)
            val g = call("getPrintRenderMode")
            assertEquals(expected.substringBefore('/'), g.getString("renderMode"))
            // Only the TEXT_ONLY case, which maps to LEGACY_ASCII_ONLY, turns the Unicode pipeline
            // off.
            assertEquals(mode != "TEXT_ONLY", g.getBoolean("unicodePipelineEnabled"))
        }
    }
}
