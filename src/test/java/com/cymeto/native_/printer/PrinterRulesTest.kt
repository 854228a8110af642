/*
 * Checks printer rules on the plain JVM: endpoint parsing, paper width normalization, render mode
 * parsing and how the mode steers RendererSelector and the receipt layout flag, and the legacy
 * ASCII text, column and rounding helpers. The mode test changes global PrintPipelineConfig and
 * ReceiptLayoutRuntime state, and reset restores both after each test.
 */
package com.cymeto.native_.printer

import com.cymeto.native_.printer.EscPosEngine.BillItem
import com.cymeto.native_.printer.EscPosEngine.TableColumn
import com.cymeto.native_.printer.PrinterEndpoint.Kind
import com.cymeto.native_.printer.RendererSelector.Pipeline
import com.cymeto.native_.printer.layout.ReceiptLayoutRuntime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PrinterRulesTest {
    /**
     * Read when JUnit builds the instance for a test, before that test changes the flag.
     */
    private val layoutWas = ReceiptLayoutRuntime.enabled

    @After
    fun reset() {
        PrintPipelineConfig.renderMode = PrintRenderMode.AUTO
        ReceiptLayoutRuntime.enabled = layoutWas
    }

    @Test
    fun endpointParseAndPaperWidth() {
        fun ep(raw: String) = PrinterEndpoint.parse(raw).let { listOf(it.kind, it.mac, it.host, it.port) }
        // The MAC is trimmed and upper-cased, and port 9100 is filled in even for Bluetooth.
        assertEquals(listOf(Kind.BLUETOOTH, "AA:BB:CC:DD:EE:0F", "", 9100), ep(" aa:bb:cc:dd:ee:0f "))
        assertEquals(listOf(Kind.BLUETOOTH, "", "", 9100), ep("  "))
        assertEquals(listOf(Kind.TCP, "", "192.168.1.5", 9100), ep("192.168.1.5"))
        assertEquals(listOf(Kind.TCP, "", "10.0.0.2", 9101), ep("10.0.0.2:9101"))
        // The scheme matches in any case, the host keeps its case, and port 70000 is clamped to
        // 65535; a port that is not a number falls back to 9100.
        assertEquals(listOf(Kind.TCP, "", "Shop-Printer", 65535), ep("TCP://Shop-Printer:70000"))
        assertEquals(listOf(Kind.TCP, "", "h", 9100), ep("wifi://h"))
        assertEquals(listOf(Kind.TCP, "", "h", 9100), ep("lan://h:abc"))
        assertEquals(Kind.BLUETOOTH, PrinterEndpoint.parse("printer.local").kind)

        // Each width maps to 32 or 42: 36 gives 32 but 37 gives 42, while 58 gives 32 and 48 or 80
        // give 42.
        val widths = listOf(-1, 0, 32, 36, 58, 37, 42, 48, 80, 200).map { normalizePaperWidthChars(it) }
        assertEquals(listOf(32, 32, 32, 32, 32, 42, 42, 42, 42, 42), widths)
    }

    @Test
    fun renderModeParseSetModeAndSelection() {
        // Parsing trims and ignores case and maps aliases such as bitmap_only; blank, null or
        // unknown text falls back to AUTO.
        val modes = listOf(" bitmap_only ", "Auto_Bitmap_For_Unicode", "text_only", "", null, "x")
            .map { PrintPipelineConfig.parse(it) }
        assertEquals(
            listOf(
                PrintRenderMode.UNICODE_BITMAP, PrintRenderMode.AUTO, PrintRenderMode.LEGACY_ASCII_ONLY,
                PrintRenderMode.AUTO, PrintRenderMode.AUTO, PrintRenderMode.AUTO,
            ),
            modes,
        )

        val hindi = "पनीर टिक्का"
        ReceiptLayoutRuntime.enabled = true
        PrintPipelineConfig.setMode(PrintRenderMode.UNICODE_BITMAP)
        assertTrue(PrintPipelineConfig.allowsFullReceiptLayout())
        // Only text that needs a script bitmap selects it; plain ASCII and empty text stay on
        // ESC/POS.
        assertEquals(Pipeline.UNICODE_BITMAP, RendererSelector.selectForText(hindi))
        assertEquals(Pipeline.LEGACY_ESCPOS, RendererSelector.selectForText("Paneer"))
        assertEquals(Pipeline.LEGACY_ESCPOS, RendererSelector.selectForText(""))

        PrintPipelineConfig.setMode(PrintRenderMode.AUTO)
        assertTrue(ReceiptLayoutRuntime.enabled)
        assertEquals(Pipeline.UNICODE_BITMAP, RendererSelector.selectForReceipt(listOf("Total", hindi)))
        assertEquals(Pipeline.LEGACY_ESCPOS, RendererSelector.selectForReceipt(listOf("Total", "Café")))

        PrintPipelineConfig.setMode(PrintRenderMode.LEGACY_ASCII_ONLY)
        // Legacy mode itself clears the layout flag and turns the Unicode pipeline off, so Hindi
        // goes out as ESC/POS too.
        assertFalse(ReceiptLayoutRuntime.enabled)
        assertFalse(PrintPipelineConfig.unicodePipelineEnabled())
        assertEquals(Pipeline.LEGACY_ESCPOS, RendererSelector.selectForText(hindi))
        assertEquals(Pipeline.LEGACY_ESCPOS, RendererSelector.selectForReceipt(listOf(hindi)))
    }

    @Test
    fun legacyTextAndAmounts() {
        // ₹ becomes Rs, Devanagari and é are dropped, CR, LF and ~ are kept, and a single space is
        // left between 50 and the line break.
        val bytes = LegacyEscPosRenderer.toAsciiBytes("₹50\tपनीर é\r\n~")
        assertEquals("Rs50 \r\n~", String(bytes, Charsets.ISO_8859_1))

        // A row is padded to exactly 10 characters; if both sides do not fit, one space separates
        // them and the width is exceeded.
        assertEquals("Tea     10", LegacyEscPosRenderer.rowLine("Tea", "10", 10))
        assertEquals("Masala Tea 10", LegacyEscPosRenderer.rowLine("Masala Tea", "10", 8))

        val cols = listOf(
            TableColumn("Item-name-too-long", 0.5),
            TableColumn("ab", 0.25, "CENTER"),
            TableColumn("9", 0.25, "right"),
        )
        // The 20 columns split into 10, 5 and 5: the name is cut to 10, "ab" is centered with one
        // space before and two after, and "9" is right-aligned; alignment names match in any case.
        assertEquals("Item-name- ab      9", LegacyEscPosRenderer.tableLine(cols, 20))

        val items = listOf(BillItem("A", 2, 10.75), BillItem("B", 1, 5.99))
        // With a zero total each line is floored and summed (21.5 gives 21, 5.99 gives 5, so 26);
        // 99.9 floors to 99, and 3 x 33.33 = 99.99 gives 99.
        assertEquals(26, LegacyEscPosRenderer.displayTotalRupees(0.0, items))
        assertEquals(99, LegacyEscPosRenderer.displayTotalRupees(99.9, items))
        assertEquals(99, LegacyEscPosRenderer.displayLineAmount(3, 33.33))
    }
}
