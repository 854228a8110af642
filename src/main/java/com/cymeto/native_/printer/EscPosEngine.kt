/*
 * Builds ESC/POS byte streams for receipt printers, either through a chainable builder that
 * appends commands and text to one shared byte list or through a layout path that renders a whole
 * document. Each builder call also records alignment, bold, double size and reverse in fields,
 * because the Unicode bitmap and table renderers get that styling as parameters rather than from
 * the byte stream. Text goes to plain ASCII bytes or to the Unicode bitmap pipeline, depending on
 * what RendererSelector returns for that string. buildBill and buildKOT try the layout engine
 * first when PrintPipelineConfig allows it, and fall back to the legacy builder on any exception.
 * The legacy builders call reset() first, so they discard whatever the buffer held before.
 */
package com.cymeto.native_.printer

import android.util.Log
import com.cymeto.native_.printer.layout.PaperSpec
import com.cymeto.native_.printer.layout.ReceiptDocumentBuilder
import com.cymeto.native_.printer.layout.ReceiptLayoutRuntime
import com.cymeto.native_.printer.unicode.LanguageDetector
import com.cymeto.native_.printer.unicode.UnicodeBitmapRenderer
import com.cymeto.native_.printer.unicode.UnicodeColumnTableRenderer
import com.cymeto.native_.printer.unicode.UnicodePrintRouter
import com.cymeto.native_.printer.unicode.UnicodePrintRuntime
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max

/**
 * High-level ESC/POS receipt builder. Delegates rendering to [LegacyEscPosRenderer] (ASCII-only path)
 * and pixel pipeline under [com.cymeto.native_.printer.unicode] for Unicode text.
 */
class EscPosEngine(rawWidth: Int = 32) {

    companion object {
        private const val TAG = "EscPosEngine"
        /**
         * Standard ESC/POS prefixes: ESC begins the alignment, bold and initialize commands, and
         * GS begins the size, cut, reverse and QR commands.
         */
        private const val ESC = 0x1B.toByte()
        private const val GS  = 0x1D.toByte()

        /**
         * ESC @ initializes the printer. Every receipt built here starts with it, either through
         * reset() or through wrapLayoutBytes.
         */
        val RESET        = byteArrayOf(ESC, '@'.code.toByte())
        val ALIGN_LEFT   = byteArrayOf(ESC, 'a'.code.toByte(), 0x00)
        val ALIGN_CENTER = byteArrayOf(ESC, 'a'.code.toByte(), 0x01)
        val ALIGN_RIGHT  = byteArrayOf(ESC, 'a'.code.toByte(), 0x02)
        val BOLD_ON      = byteArrayOf(ESC, 'E'.code.toByte(), 0x01)
        val BOLD_OFF     = byteArrayOf(ESC, 'E'.code.toByte(), 0x00)
        val SIZE_NORMAL  = byteArrayOf(GS, '!'.code.toByte(), 0x00)
        /**
         * GS ! takes width multiplier bits in its high nibble and height bits in its low nibble,
         * so 0x11 doubles both and 0x00 restores normal size.
         */
        val SIZE_DOUBLE  = byteArrayOf(GS, '!'.code.toByte(), 0x11)
        val LINE_FEED    = byteArrayOf(0x0A)
        /**
         * GS V 0 is a full paper cut. Both the legacy and layout paths send it after four line
         * feeds.
         */
        val PAPER_CUT    = byteArrayOf(GS, 'V'.code.toByte(), 0x00)
        /**
         * GS B toggles white-on-black printing. The KOT banner uses it.
         */
        val REVERSE_ON   = byteArrayOf(GS, 'B'.code.toByte(), 0x01)
        val REVERSE_OFF  = byteArrayOf(GS, 'B'.code.toByte(), 0x00)
    }

    private val width: Int = normalizePaperWidthChars(rawWidth)
    /**
     * Boxed byte list that every builder method appends to. It starts empty, not with RESET, so a
     * caller that skips reset() sends no initialize command.
     */
    private val buffer = mutableListOf<Byte>()

    /**
     * These four fields mirror the last style command written. text(), line(), table() and
     * wrapText read them to style bitmap output, which the earlier ESC/POS style bytes do not
     * reach.
     */
    private var currentAlign: String = "left"
    private var currentBold: Boolean = false
    private var currentDoubleSize: Boolean = false
    private var currentReverse: Boolean = false

    /**
     * Clears all previously appended bytes, writes the initialize command and resets the mirrored
     * style fields to the printer's power-on defaults.
     */
    fun reset(): EscPosEngine {
        buffer.clear()
        buffer.addAll(RESET.toList())
        currentAlign = "left"
        currentBold = false
        currentDoubleSize = false
        currentReverse = false
        return this
    }

    /**
     * The value is lower-cased before matching, so "Center" works too. Any value other than center
     * or right writes left alignment but is still stored as given, lower-cased, in currentAlign.
     */
    fun align(type: String): EscPosEngine {
        currentAlign = type.lowercase()
        buffer.addAll(
            (if (currentAlign == "center") ALIGN_CENTER
            else if (currentAlign == "right") ALIGN_RIGHT
            else ALIGN_LEFT).toList()
        )
        return this
    }

    fun bold(on: Boolean = true): EscPosEngine {
        currentBold = on
        buffer.addAll((if (on) BOLD_ON else BOLD_OFF).toList())
        return this
    }

    /**
     * Only the exact, case-sensitive string "double" selects double size. Every other value,
     * including "Double", writes normal size.
     */
    fun size(type: String = "normal"): EscPosEngine {
        currentDoubleSize = type == "double"
        buffer.addAll((if (currentDoubleSize) SIZE_DOUBLE else SIZE_NORMAL).toList())
        return this
    }

    fun reverse(on: Boolean = true): EscPosEngine {
        currentReverse = on
        buffer.addAll((if (on) REVERSE_ON else REVERSE_OFF).toList())
        return this
    }

    /**
     * Unlike line(), this never appends a line feed itself, and it returns at once for an empty
     * string.
     */
    fun text(content: String): EscPosEngine {
        if (content.isEmpty()) return this
        // The ASCII path writes bytes directly. Any other pipeline hands the text and the current
        // style to UnicodePrintRouter, which gets appendAsciiText as a callback.
        if (RendererSelector.selectForText(content) == RendererSelector.Pipeline.LEGACY_ESCPOS) {
            appendAsciiText(content)
            return this
        }
        UnicodePrintRouter.appendLine(
            engine = this,
            content = content,
            maxChars = width,
            align = currentAlign,
            bold = currentBold,
            reverse = currentReverse,
            doubleHeight = currentDoubleSize,
            appendAscii = { appendAsciiText(it) },
        )
        return this
    }

    /**
     * On the ASCII path a line feed always follows the text. On the Unicode path the
     * line-feed-appending callback is passed to the router instead.
     */
    fun line(content: String = ""): EscPosEngine {
        if (RendererSelector.selectForText(content) == RendererSelector.Pipeline.LEGACY_ESCPOS) {
            appendAsciiText(content)
            buffer.addAll(LINE_FEED.toList())
            return this
        }
        UnicodePrintRouter.appendLine(
            engine = this,
            content = content,
            maxChars = width,
            align = currentAlign,
            bold = currentBold,
            reverse = currentReverse,
            doubleHeight = currentDoubleSize,
            appendAscii = {
                appendAsciiText(it)
                buffer.addAll(LINE_FEED.toList())
            },
        )
        return this
    }

    /**
     * Conversion to bytes is left entirely to LegacyEscPosRenderer.toAsciiBytes. Nothing here adds
     * a line feed.
     */
    private fun appendAsciiText(content: String) {
        val bytes = LegacyEscPosRenderer.toAsciiBytes(content)
        buffer.addAll(bytes.toList())
    }

    /**
     * A full-width rule: at 32 characters wide it is 32 dashes, printed through line() so it ends
     * with a line feed.
     */
    fun separator(): EscPosEngine {
        return line("-".repeat(width))
    }

    /**
     * If either side needs the bitmap pipeline, both sides are joined with two spaces into one
     * ordinary line, without column padding. Otherwise LegacyEscPosRenderer.rowLine builds the
     * line to the engine width.
     */
    fun row(left: String, right: String): EscPosEngine {
        val leftNeedsBmp = RendererSelector.selectForText(left) == RendererSelector.Pipeline.UNICODE_BITMAP
        val rightNeedsBmp = RendererSelector.selectForText(right) == RendererSelector.Pipeline.UNICODE_BITMAP
        if (leftNeedsBmp || rightNeedsBmp) {
            return line("$left  $right")
        }
        return line(LegacyEscPosRenderer.rowLine(left, right, width))
    }

    /**
     * One table cell. width is a fraction of the paper width, and the builders here use fractions
     * that sum to 1.0 (0.15/0.55/0.30 and 0.20/0.80).
     */
    data class TableColumn(
        val text: String,
        val width: Double,
        val align: String = "left"
    )

    /**
     * A single non-ASCII cell sends the whole row to the bitmap table renderer, so columns in one
     * row stay aligned in pixels.
     */
    fun table(columns: List<TableColumn>): EscPosEngine {
        val needsBitmap = columns.any {
            RendererSelector.selectForText(it.text) == RendererSelector.Pipeline.UNICODE_BITMAP
        }
        if (needsBitmap) {
            // The font is 28 px under double size and 22 px otherwise. The current alignment and
            // reverse state are not passed, so only bold and size affect the bitmap row.
            val encoded = UnicodeColumnTableRenderer.encodeRowGsV0(
                context = UnicodePrintRuntime.context(),
                columns = columns.map {
                    UnicodeColumnTableRenderer.Column(it.text, it.width, it.align)
                },
                paperWidthChars = width,
                fontSizePx = if (currentDoubleSize) 28f else 22f,
                bold = currentBold,
            )
            // An empty encoding means the bitmap row failed or produced nothing. Control then
            // falls through to the text table line below, so a row is still printed.
            if (encoded.isNotEmpty()) {
                appendRawBytes(encoded)
                appendRawBytes(LINE_FEED)
                return this
            }
        }
        return line(LegacyEscPosRenderer.tableLine(columns, width))
    }

    /**
     * Writes bare line feeds. feed(0) writes nothing.
     */
    fun feed(lines: Int = 3): EscPosEngine {
        repeat(lines) { buffer.addAll(LINE_FEED.toList()) }
        return this
    }

    fun cut(): EscPosEngine {
        buffer.addAll(PAPER_CUT.toList())
        return this
    }

    /**
     * Bytes are appended as given, with no check that they form a valid command. This is used for
     * raster logos and bitmap table rows.
     */
    fun appendRawBytes(bytes: ByteArray): EscPosEngine {
        buffer.addAll(bytes.toList())
        return this
    }

    /** Appends a centered QR code using the ESC/POS GS ( k command family. */
    fun qrCode(data: String, moduleSize: Int = 5): EscPosEngine {
        // Newlines are dropped, then any character outside printable ASCII (0x20–0x7E), and the
        // result is capped at 650 characters. Data made only of spaces or non-ASCII returns
        // without writing anything.
        val clean = data
            .replace("\n", "")
            .replace(Regex("[^\\x20-\\x7E]"), "")
            .take(650)
        if (clean.isBlank()) return this

        val content = clean.toByteArray(Charsets.US_ASCII)
        // The store command's length counts the three bytes cn, fn and m as well as the data. For
        // 100 data bytes storeLen is 103, giving pL=103 and pH=0. For 300 bytes it is 303, giving
        // pL=47 and pH=1.
        val storeLen = content.size + 3
        val pL = (storeLen % 256).toByte()
        val pH = (storeLen / 256).toByte()
        // Module size is clamped to 3–8, so a request of 12 prints with 8.
        val mod = moduleSize.coerceIn(3, 8).toByte()

        // Centering is left in effect after the QR code, so later output stays centered until
        // align() is called again.
        align("center")
        // Function 65 selects QR model 2.
        buffer.addAll(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 4, 0, 0x31, 0x41, 0x32, 0x00).toList())
        // Function 67 sets the module size in dots.
        buffer.addAll(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 3, 0, 0x31, 0x43, mod).toList())
        // Function 69 selects error-correction level M (0x31).
        buffer.addAll(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 3, 0, 0x31, 0x45, 0x31).toList())
        buffer.addAll(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), pL, pH, 0x31, 0x50, 0x30).toList())
        buffer.addAll(content.toList())
        buffer.addAll(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 3, 0, 0x31, 0x51, 0x30).toList())
        return this
    }

    /**
     * Locale.US keeps a dot as the decimal separator on every device, so 12.5 becomes "Rs 12.50".
     */
    private fun fmtRs(v: Double): String = "Rs %.2f".format(Locale.US, v)

    /**
     * Copies the buffer out without clearing it, so a second call returns the same bytes plus
     * anything added since.
     */
    fun encode(): ByteArray = buffer.toByteArray()

    /**
     * Splits text into lines no wider than maxWidth characters, which is raised to at least 4.
     * Text for the bitmap pipeline is wrapped by measured pixels instead of by characters.
     */
    private fun wrapText(text: String, maxWidth: Int): List<String> {
        val w = max(4, maxWidth)
        if (RendererSelector.selectForText(text) == RendererSelector.Pipeline.UNICODE_BITMAP) {
            // Character width is mapped to a dot width, 576 dots at 40 or more characters and 384
            // otherwise. The column's share then scales that width. At width 32 and w=16, this
            // gives 384 × 16/32 = 192 px. The result never goes below 32 px.
            val printerWidthDots = if (width >= 40) 576 else 384
            val widthPx = (printerWidthDots * (w.toFloat() / width)).toInt().coerceAtLeast(32)
            return UnicodeBitmapRenderer.wrapByPixels(
                context = UnicodePrintRuntime.context(),
                text = text,
                maxWidthPx = widthPx,
                fontSizePx = 22f,
                bold = currentBold,
            )
        }
        // Carriage returns and any non-printable, non-whitespace characters are removed. Runs of
        // whitespace collapse to one space, so words split cleanly on single spaces below.
        val t = text.replace("\r", "").replace(Regex("[^\\x20-\\x7E\\s]"), "")
            .replace(Regex("\\s+"), " ").trim()
        // Text that cleans down to nothing still yields one empty line, so callers always get at
        // least one row.
        if (t.isEmpty()) return listOf("")
        val words = t.split(" ")
        val lines = mutableListOf<String>()
        var cur = ""
        for (word in words) {
            // Greedy fill: a word joins the current line if the joined length still fits in w.
            val next = if (cur.isEmpty()) word else "$cur $word"
            if (next.length <= w) {
                cur = next
                continue
            }
            if (cur.isNotEmpty()) lines.add(cur)
            if (word.length <= w) {
                cur = word
            } else {
                // A word longer than w is cut into w-character chunks, and the remainder starts
                // the next line. With w=6, "ABCDEFGHIJ xy" gives "ABCDEF", then "GHIJ" (since
                // "GHIJ xy" is 7), then "xy".
                var rest = word
                while (rest.length > w) {
                    lines.add(rest.substring(0, w))
                    rest = rest.substring(w)
                }
                cur = rest
            }
        }
        if (cur.isNotEmpty()) lines.add(cur)
        return lines
    }

    /**
     * Emits one receipt row per item, with columns QTY, ITEM and line total. The line total comes
     * from displayLineAmount using the quantity and unit price.
     */
    fun appendBillItemRows(item: BillItem) {
        val qty = item.quantity.toString()
        val lineTotal = LegacyEscPosRenderer.displayLineAmount(item.quantity, item.price).toString()
        
        // The name takes the bitmap path if either LanguageDetector or RendererSelector asks for
        // it. Such names are not pre-wrapped here.
        val nameNeedsBitmap = LanguageDetector.needsBitmap(item.name) || RendererSelector.selectForText(item.name) == RendererSelector.Pipeline.UNICODE_BITMAP
        if (!nameNeedsBitmap) {
            // Character budget for the name column: 55% of the width, floored, minus one, and at
            // least 6. At width 32 this gives 17 − 1 = 16. At width 48 it gives 26 − 1 = 25.
            val nameColChars = max(6, floor(width * 0.55).toInt() - 1)
            val nameLines = wrapText(item.name, nameColChars)
            // Each wrapped part becomes its own table row. The quantity appears only on the first
            // row and the total only on the last, so a one-line name carries both.
            for ((li, part) in nameLines.withIndex()) {
                val row = listOf(
                    TableColumn(if (li == 0) qty else "", 0.15, "left"),
                    TableColumn(part, 0.55, "left"),
                    TableColumn(if (li == nameLines.size - 1) lineTotal else "", 0.30, "right"),
                )
                table(row)
            }
        } else {
            // A bitmap name goes into a single table call, which takes the bitmap path because
            // this cell needs it.
            table(
                listOf(
                    TableColumn(qty, 0.15, "left"),
                    TableColumn(item.name, 0.55, "left"),
                    TableColumn(lineTotal, 0.30, "right"),
                )
            )
        }
    }

    /** Prints a message centered, one line per non-empty part; optionally bolds the first line. */
    private fun printCenteredBlock(text: String?, boldFirstLine: Boolean = false) {
        // Null, empty or all-whitespace text prints nothing and leaves alignment unchanged.
        // Otherwise alignment is left centered afterwards.
        val raw = text?.trim().orEmpty()
        if (raw.isEmpty()) return
        align("center")
        // Each newline-separated part is trimmed, and blank parts are skipped rather than printed
        // as empty lines.
        val lines = raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        lines.forEachIndexed { index, lineText ->
            if (boldFirstLine && index == 0) bold(true)
            line(lineText)
            if (boldFirstLine && index == 0) bold(false)
        }
    }

    data class BillItem(
        val name: String,
        val quantity: Int,
        val price: Double,
        val notes: String = ""
    )

    /**
     * Returns a complete bill as bytes. The layout result, when it succeeds, is returned as is.
     * Otherwise the legacy builder rebuilds the bill from the same arguments.
     */
    fun buildBill(
        shopName: String,
        items: List<BillItem>,
        totalAmount: Double,
        orderNumber: String? = null,
        dateTime: String? = null,
        orderType: String? = null,
        tableName: String? = null,
        gstNumber: String? = null,
        fssaiNumber: String? = null,
        address: String? = null,
        phone: String? = null,
        logoUrl: String? = null,
        logoMaxWidthDots: Int? = null,
        gstBreakdown: GstBreakdown? = null,
        reviewQrUrl: String? = null,
        reviewQrModuleSize: Int? = null,
        receiptTypeLabel: String? = null,
        isReprint: Boolean = false,
        reprintLabel: String? = null,
        cashierName: String? = null,
        kotNumber: String? = null,
        customerName: String? = null,
        customerPhone: String? = null,
        welcomeMessage: String? = null,
        thankYouMessage: String? = null,
    ): ByteArray {
        if (PrintPipelineConfig.allowsFullReceiptLayout()) {
            try {
                return buildBillWithLayout(
                    shopName = shopName,
                    items = items,
                    totalAmount = totalAmount,
                    orderNumber = orderNumber,
                    dateTime = dateTime,
                    orderType = orderType,
                    tableName = tableName,
                    gstNumber = gstNumber,
                    fssaiNumber = fssaiNumber,
                    address = address,
                    phone = phone,
                    logoUrl = logoUrl,
                    logoMaxWidthDots = logoMaxWidthDots,
                    gstBreakdown = gstBreakdown,
                    reviewQrUrl = reviewQrUrl,
                    reviewQrModuleSize = reviewQrModuleSize,
                    receiptTypeLabel = receiptTypeLabel,
                    isReprint = isReprint,
                    reprintLabel = reprintLabel,
                    cashierName = cashierName,
                    kotNumber = kotNumber,
                    customerName = customerName,
                    customerPhone = customerPhone,
                    welcomeMessage = welcomeMessage,
                    thankYouMessage = thankYouMessage,
                )
            } catch (e: Exception) {
                // Any Exception from the layout path, including errors while loading the logo, is
                // logged and swallowed so the legacy builder can still print.
                Log.w(TAG, "ReceiptLayoutEngine bill failed — legacy fallback: ${e.message}", e)
            }
        }
        return buildBillLegacy(
            shopName = shopName,
            items = items,
            totalAmount = totalAmount,
            orderNumber = orderNumber,
            dateTime = dateTime,
            orderType = orderType,
            tableName = tableName,
            gstNumber = gstNumber,
            fssaiNumber = fssaiNumber,
            address = address,
            phone = phone,
            logoUrl = logoUrl,
            logoMaxWidthDots = logoMaxWidthDots,
            gstBreakdown = gstBreakdown,
            reviewQrUrl = reviewQrUrl,
            reviewQrModuleSize = reviewQrModuleSize,
            receiptTypeLabel = receiptTypeLabel,
            isReprint = isReprint,
            reprintLabel = reprintLabel,
            cashierName = cashierName,
            kotNumber = kotNumber,
            customerName = customerName,
            customerPhone = customerPhone,
            welcomeMessage = welcomeMessage,
            thankYouMessage = thankYouMessage,
        )
    }

    private fun buildBillWithLayout(
        shopName: String,
        items: List<BillItem>,
        totalAmount: Double,
        orderNumber: String?,
        dateTime: String?,
        orderType: String?,
        tableName: String?,
        gstNumber: String?,
        fssaiNumber: String?,
        address: String?,
        phone: String?,
        logoUrl: String?,
        logoMaxWidthDots: Int?,
        gstBreakdown: GstBreakdown?,
        reviewQrUrl: String?,
        reviewQrModuleSize: Int?,
        receiptTypeLabel: String?,
        isReprint: Boolean,
        reprintLabel: String?,
        cashierName: String?,
        kotNumber: String?,
        customerName: String?,
        customerPhone: String?,
        welcomeMessage: String?,
        thankYouMessage: String?,
    ): ByteArray {
        // The logo limit is clamped to 80–576 dots. Without a limit, it is the paper's printable
        // width in dots.
        val paper = PaperSpec.fromChars(width)
        val maxDots = logoMaxWidthDots?.coerceIn(80, 576) ?: paper.printableWidthDots
        val logo = ReceiptLayoutRuntime.loadLogoBitmap(logoUrl, maxDots)
        // The QR size given in modules (default 4, clamped to 3–8) is turned into pixels at six
        // per module, so the default is 24 px.
        val qrModulePx = ((reviewQrModuleSize ?: 4).coerceIn(3, 8)) * 6
        val root = ReceiptDocumentBuilder.buildBill(
            shopName = shopName,
            items = items,
            totalAmount = totalAmount,
            orderNumber = orderNumber,
            dateTime = dateTime,
            orderType = orderType,
            tableName = tableName,
            gstNumber = gstNumber,
            fssaiNumber = fssaiNumber,
            address = address,
            phone = phone,
            logoBitmap = logo,
            gstBreakdown = gstBreakdown,
            reviewQrUrl = reviewQrUrl,
            reviewQrModulePx = qrModulePx,
            receiptTypeLabel = receiptTypeLabel,
            isReprint = isReprint,
            reprintLabel = reprintLabel,
            cashierName = cashierName,
            kotNumber = kotNumber,
            customerName = customerName,
            customerPhone = customerPhone,
            welcomeMessage = welcomeMessage,
            thankYouMessage = thankYouMessage,
        )
        // The document tree is measured and rendered at the engine's character width. The rendered
        // bitmap is handed to recycle once its ESC/POS bytes have been taken, and only those bytes
        // are used afterwards.
        val layout = ReceiptLayoutRuntime.engine(width)
        val result = layout.measureAndRender(root)
        layout.recycle(result.bitmap)
        // These bytes are built separately from the shared buffer, so the builder state is left
        // untouched.
        return wrapLayoutBytes(result.escPosBytes)
    }

    /**
     * Kitchen order ticket. It falls back the same way as buildBill: the layout path first when
     * allowed, and the legacy builder after any exception.
     */
    fun buildKOT(
        items: List<BillItem>,
        orderNumber: String? = null,
        tableName: String? = null,
        tokenNumber: String? = null,
        customerName: String? = null,
        extensionNo: Int? = null,
        customerNotes: String? = null,
    ): ByteArray {
        if (PrintPipelineConfig.allowsFullReceiptLayout()) {
            try {
                return buildKotWithLayout(
                    items = items,
                    orderNumber = orderNumber,
                    tableName = tableName,
                    tokenNumber = tokenNumber,
                    customerName = customerName,
                    extensionNo = extensionNo,
                    customerNotes = customerNotes,
                )
            } catch (e: Exception) {
                Log.w(TAG, "ReceiptLayoutEngine KOT failed — legacy fallback: ${e.message}", e)
            }
        }
        return buildKotLegacy(
            items = items,
            orderNumber = orderNumber,
            tableName = tableName,
            tokenNumber = tokenNumber,
            customerName = customerName,
            extensionNo = extensionNo,
            customerNotes = customerNotes,
        )
    }

    private fun buildKotWithLayout(
        items: List<BillItem>,
        orderNumber: String?,
        tableName: String?,
        tokenNumber: String?,
        customerName: String?,
        extensionNo: Int?,
        customerNotes: String?,
    ): ByteArray {
        val root = ReceiptDocumentBuilder.buildKot(
            items = items,
            orderNumber = orderNumber,
            tableName = tableName,
            tokenNumber = tokenNumber,
            customerName = customerName,
            extensionNo = extensionNo,
            customerNotes = customerNotes,
        )
        val layout = ReceiptLayoutRuntime.engine(width)
        val result = layout.measureAndRender(root)
        layout.recycle(result.bitmap)
        return wrapLayoutBytes(result.escPosBytes)
    }

    /**
     * Frames layout output the same way the legacy builders end their receipts: initialize, body,
     * four line feeds, full cut.
     */
    private fun wrapLayoutBytes(body: ByteArray): ByteArray {
        val out = mutableListOf<Byte>()
        out.addAll(RESET.toList())
        out.addAll(body.toList())
        repeat(4) { out.addAll(LINE_FEED.toList()) }
        out.addAll(PAPER_CUT.toList())
        return out.toByteArray()
    }

    private fun buildBillLegacy(
        shopName: String,
        items: List<BillItem>,
        totalAmount: Double,
        orderNumber: String? = null,
        dateTime: String? = null,
        orderType: String? = null,
        tableName: String? = null,
        gstNumber: String? = null,
        fssaiNumber: String? = null,
        address: String? = null,
        phone: String? = null,
        logoUrl: String? = null,
        logoMaxWidthDots: Int? = null,
        gstBreakdown: GstBreakdown? = null,
        reviewQrUrl: String? = null,
        reviewQrModuleSize: Int? = null,
        receiptTypeLabel: String? = null,
        isReprint: Boolean = false,
        reprintLabel: String? = null,
        cashierName: String? = null,
        kotNumber: String? = null,
        customerName: String? = null,
        customerPhone: String? = null,
        welcomeMessage: String? = null,
        thankYouMessage: String? = null,
    ): ByteArray {
        // Without a supplied dateTime, the current time is formatted with the device locale, for
        // example "05 Mar, 07:42 PM" in English.
        val ts = dateTime ?: SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(Date())
        // The printed total comes from LegacyEscPosRenderer.displayTotalRupees, which receives
        // both the given total and the items, not from totalAmount directly.
        val displayTotalRs = LegacyEscPosRenderer.displayTotalRupees(totalAmount, items)
        // Same clamp as the layout path, but the default here is 384 dots under 40 characters and
        // 576 otherwise.
        val maxDots = logoMaxWidthDots?.coerceIn(80, 576) ?: if (width < 40) 384 else 576
        val logoBytes = EscPosBitmap.loadAndRasterize(logoUrl, maxDots, false)

        // Wipes anything appended before this call. The whole bill is built from here on in the
        // shared buffer.
        reset()

        // A missing or empty raster skips the logo and its extra feed entirely.
        if (logoBytes != null && logoBytes.isNotEmpty()) {
            align("center")
                .appendRawBytes(logoBytes)
                .feed(1)
        }

        align("center")
            .bold(true)
            .line(shopName).bold(false)

        // Each header field prints only when non-null. An empty string still prints its label, for
        // example "Ph: ".
        address?.let { line(it) }
        phone?.let { line("Ph: $it") }
        gstNumber?.let { line("GSTIN: $it") }
        fssaiNumber?.let { line("FSSAI: $it") }
        printCenteredBlock(welcomeMessage, boldFirstLine = true)

        feed(1)
        separator()
        align("center")

        receiptTypeLabel?.let { bold(true).line(it).bold(false) }
        if (isReprint) {
            bold(true).line("REPRINT").bold(false)
            reprintLabel?.let { line(it) }
        }

        // Left alignment is set before the invoice number, which temporarily centers itself and
        // then restores left.
        align("left")
        orderNumber?.let {
            align("center").bold(true)
            line("INVOICE NO")
            line(it)
            bold(false).align("left")
        }
        line("Date: $ts")
        orderType?.let { line("Type: ${it.uppercase()}") }
        tableName?.let { line("Table: $it") }
        kotNumber?.let { line("KOT No: $it") }
        cashierName?.let { line("Cashier: $it") }
        // Customer fields are trimmed, and blank values count as absent. The block and its
        // separator print only if at least one value remains.
        val cust = customerName?.trim()?.takeIf { it.isNotEmpty() }
        val custPhone = customerPhone?.trim()?.takeIf { it.isNotEmpty() }
        if (cust != null || custPhone != null) {
            separator()
            bold(true).line("Customer Details").bold(false)
            cust?.let { line("Name  : $it") }
            custPhone?.let { line("Phone : $it") }
        }

        separator()
        // The header row goes through table(), so it uses the same column fractions as
        // appendBillItemRows and lines up with the item rows.
        bold(true).table(listOf(
            TableColumn("QTY",  0.15, "left"),
            TableColumn("ITEM", 0.55, "left"),
            TableColumn("PRICE", 0.30, "right"),
        )).bold(false).separator()

        items.forEach { item ->
            appendBillItemRows(item)
        }

        separator()

        if (gstBreakdown != null) {
            align("left")
            row("Taxable amount", fmtRs(gstBreakdown.taxable))
            // An IGST amount above 0.005 counts as present and prints a single IGST row. Otherwise
            // the rate is halved across CGST and SGST, so 5% prints "CGST @ 2.5%" and "SGST @
            // 2.5%".
            if (gstBreakdown.igst > 0.005) {
                row("IGST @ ${gstBreakdown.gstPercent}%", fmtRs(gstBreakdown.igst))
            } else {
                val rate = gstBreakdown.gstPercent / 2.0
                row("CGST @ ${rate}%", fmtRs(gstBreakdown.cgst))
                row("SGST @ ${rate}%", fmtRs(gstBreakdown.sgst))
            }
            separator()
        }
        align("right").bold(true).line("TOTAL Rs $displayTotalRs").bold(false)

        feed(1).align("center")
        // A null or blank thank-you message falls back to "Thank you!".
        printCenteredBlock(thankYouMessage?.takeIf { it.isNotBlank() } ?: "Thank you!")
        if (!reviewQrUrl.isNullOrBlank()) {
            separator()
            bold(true).line("RATE YOUR VISIT").bold(false)
            line("Scan to review us")
            // The review QR is capped at module size 6 here, tighter than qrCode's own limit of 8,
            // with a default of 4.
            qrCode(reviewQrUrl, ((reviewQrModuleSize ?: 4).coerceIn(3, 6)))
            feed(1)
        }
        // Closing rule of at most 26 dashes, which is shorter than separator() on wide paper.
        line("-".repeat(minOf(26, width)))
        feed(4).cut()

        return encode()
    }

    /**
     * Builds the ticket directly in the shared buffer, using the device's local time with seconds
     * and no date.
     */
    private fun buildKotLegacy(
        items: List<BillItem>,
        orderNumber: String? = null,
        tableName: String? = null,
        tokenNumber: String? = null,
        customerName: String? = null,
        extensionNo: Int? = null,
        customerNotes: String? = null,
    ): ByteArray {
        val time = SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(Date())

        reset()
            .align("center")
            .reverse(true)
            .bold(true)
            .size("double")
            .line(" KITCHEN ORDER ")
            .reverse(false)
            .size("normal")
            .feed(1)

        // A non-blank table name takes precedence. Otherwise the token number is printed, or "---"
        // if it is null.
        if (!tableName.isNullOrBlank()) {
            size("double")
            line("TABLE: $tableName")
            size("normal")
        } else {
            size("double")
            line("TOKEN: ${tokenNumber ?: "---"}")
            size("normal")
        }

        bold(false)
        line("Order: #${orderNumber ?: "---"}")
        line("Time: $time")
        // An extension number prints only when it is positive, so 0 and negative values are
        // skipped.
        extensionNo?.takeIf { it > 0 }?.let { no ->
            bold(true).line("EXT. $no").bold(false)
        }
        customerName?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
            bold(true).line("Customer: $name").bold(false)
        }
        customerNotes?.trim()?.takeIf { it.isNotEmpty() }?.let { notes ->
            bold(true).line("Note: $notes").bold(false)
        }

        separator()
        bold(true).table(listOf(
            TableColumn("QTY",  0.20, "left"),
            TableColumn("ITEM", 0.80, "left"),
        )).bold(false).separator()

        // Names are upper-cased only when LanguageDetector.needsBitmap returns false. Names that
        // need the bitmap keep their original case.
        items.forEach { item ->
            val upperName = if (LanguageDetector.needsBitmap(item.name)) item.name else item.name.uppercase()
            table(listOf(
                TableColumn(item.quantity.toString(), 0.20, "left"),
                TableColumn(upperName,                0.80, "left"),
            ))
            // Item notes print as an indented line under their item, passing through line() and so
            // through the same pipeline choice.
            if (item.notes.isNotBlank()) {
                line("  * ${item.notes}")
            }
        }

        separator()
        feed(4).cut()

        return encode()
    }

    /** Simple test receipt. */
    fun buildSimpleTest(): ByteArray {
        // A fixed test page. It calls reset() first, so any content built earlier is discarded.
        return reset()
            .align("center")
            .size("double")
            .bold(true)
            .line("CYMETO")
            .size("normal")
            .bold(false)
            .feed(1)
            .align("left")
            .line("PRINTER TEST PAGE")
            .line("Printer connected OK")
            .separator()
            .bold(true)
            .line("TOTAL Rs 520")
            .bold(false)
            .feed(1)
            .align("center")
            .line("Thank you!")
            .feed(4)
            .cut()
            .encode()
    }
}
