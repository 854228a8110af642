/*
 * Builds the printable structure of a restaurant bill and a kitchen order ticket as a tree of
 * LayoutNode values, which later stages render. Each builder appends nodes to a local list in
 * top-to-bottom print order and returns them wrapped in one Group, so moving an append changes
 * where that block prints. Most optional text fields are trimmed and dropped when empty, while the
 * meta-line fields are only null-checked. Both builders share only the immutable column specs and
 * the two-decimal money formatter, so calls in any order or from any thread give independent
 * trees.
 */
package com.cymeto.native_.printer.layout

import android.graphics.Bitmap
import com.cymeto.native_.printer.EscPosEngine
import com.cymeto.native_.printer.GstBreakdown
import com.cymeto.native_.printer.unicode.LanguageDetector
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds the [LayoutNode] tree for a Bill or Kitchen Order Ticket.
 *
 * The builder only produces the abstract layout tree; it does not rasterize
 * bitmaps, emit ESC/POS bytes, or perform any I/O.
 */
object ReceiptDocumentBuilder {

    // ─── Column specs ───────────────────────────────────────────────────────────

    /** Item table column widths for the Bill (relative weights). */
    private val itemColumns = listOf(
        LayoutNode.Table.Column(weight = 0.12f, align = LayoutAlign.LEFT,  paddingEndPx = 4),
        LayoutNode.Table.Column(weight = 0.58f, align = LayoutAlign.LEFT,  paddingStartPx = 2, paddingEndPx = 4),
        LayoutNode.Table.Column(weight = 0.30f, align = LayoutAlign.RIGHT, paddingStartPx = 2),
    )

    /** KOT table columns: Qty (narrow) + Item name (wide). */
    private val kotColumns = listOf(
        LayoutNode.Table.Column(weight = 0.18f, align = LayoutAlign.LEFT, paddingEndPx = 4),
        LayoutNode.Table.Column(weight = 0.82f, align = LayoutAlign.LEFT, paddingStartPx = 2),
    )

    // ─── buildBill ──────────────────────────────────────────────────────────────

    fun buildBill(
        shopName: String,
        items: List<EscPosEngine.BillItem>,
        totalAmount: Double,
        orderNumber: String? = null,
        dateTime: String? = null,
        orderType: String? = null,
        tableName: String? = null,
        gstNumber: String? = null,
        fssaiNumber: String? = null,
        address: String? = null,
        phone: String? = null,
        logoBitmap: Bitmap? = null,
        gstBreakdown: GstBreakdown? = null,
        reviewQrUrl: String? = null,
        reviewQrModulePx: Int = 24,
        receiptTypeLabel: String? = null,
        isReprint: Boolean = false,
        reprintLabel: String? = null,
        cashierName: String? = null,
        kotNumber: String? = null,
        customerName: String? = null,
        customerPhone: String? = null,
        welcomeMessage: String? = null,
        thankYouMessage: String? = null,
    ): LayoutNode {
        // A caller-supplied dateTime is printed verbatim; only when it is null is the current
        // device time formatted with the default locale.
        val date = dateTime
            ?: SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(Date())
        // The printed total comes from totalAmount, not from summing the rows; kotlin.math.round
        // breaks ties to even, so 249.5 becomes 250 but 248.5 becomes 248, and negatives print as
        // 0.
        val computedTotal = kotlin.math.round(totalAmount).toInt().coerceAtLeast(0)

        val children = mutableListOf<LayoutNode>()

        // ── Logo + header ────────────────────────────────────────────────────────
        if (logoBitmap != null && !logoBitmap.isRecycled) {
            // A recycled bitmap is skipped, so the tree never holds a logo whose pixels have been
            // freed; the logo is capped at 70% of the paper width.
            children += LayoutNode.Image(logoBitmap, align = LayoutAlign.CENTER, maxWidthFraction = 0.7f)
            children += LayoutNode.Spacing(6)
        }

        // Subtitle order is fixed as address, phone, GSTIN, FSSAI, and blank entries vanish, so
        // Header may receive an empty list.
        val headerSubs = buildList {
            address?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
            phone?.trim()?.takeIf   { it.isNotEmpty() }?.let { add("Ph: $it") }
            gstNumber?.trim()?.takeIf  { it.isNotEmpty() }?.let { add("GSTIN: $it") }
            fssaiNumber?.trim()?.takeIf{ it.isNotEmpty() }?.let { add("FSSAI: $it") }
        }
        children += LayoutNode.Header(title = shopName, subtitleLines = headerSubs)

        // ── Welcome message ──────────────────────────────────────────────────────
        welcomeMessage?.trim()?.takeIf { it.isNotEmpty() }?.let { msg ->
            children += LayoutNode.Spacing(4)
            children += LayoutNode.CenterBlock(
                msg,
                TextStyleSpec(sizeSp = 20f, isBold = true, align = LayoutAlign.CENTER),
            )
        }

        // This divider closes the header block whether or not a welcome message was added.
        children += LayoutNode.Spacing(6)
        children += LayoutNode.Divider()

        // ── Receipt-type / reprint ────────────────────────────────────────────────
        receiptTypeLabel?.trim()?.takeIf { it.isNotEmpty() }?.let { label ->
            children += LayoutNode.CenterBlock(label, TextStyleSpec(sizeSp = 20f, isBold = true, align = LayoutAlign.CENTER))
        }
        // reprintLabel prints only beneath the REPRINT banner; when isReprint is false it is
        // ignored even if set.
        if (isReprint) {
            children += LayoutNode.CenterBlock("REPRINT", TextStyleSpec(sizeSp = 20f, isBold = true, align = LayoutAlign.CENTER))
            reprintLabel?.trim()?.takeIf { it.isNotEmpty() }?.let { rl ->
                children += LayoutNode.CenterBlock(rl, TextStyleSpec(sizeSp = 18f, align = LayoutAlign.CENTER))
            }
        }

        // ── Invoice number ────────────────────────────────────────────────────────
        if (orderNumber != null) {
            // orderNumber is not trimmed or blank-checked, so an empty string still prints the
            // INVOICE NO heading above a blank line.
            children += LayoutNode.CenterBlock("INVOICE NO", TextStyleSpec(sizeSp = 18f, isBold = true, align = LayoutAlign.CENTER))
            children += LayoutNode.CenterBlock(orderNumber, TextStyleSpec(sizeSp = 22f, isBold = true, align = LayoutAlign.CENTER))
        }

        // ── Meta lines ────────────────────────────────────────────────────────────
        children += LayoutNode.LeftBlock("Date: $date")
        // Locale.US keeps uppercasing stable on devices whose locale has special case rules, so
        // "dine-in" always prints as "DINE-IN"; these four fields are printed as given, without
        // trimming.
        orderType?.let  { children += LayoutNode.LeftBlock("Type: ${it.uppercase(Locale.US)}") }
        tableName?.let  { children += LayoutNode.LeftBlock("Table: $it") }
        kotNumber?.let  { children += LayoutNode.LeftBlock("KOT No: $it") }
        cashierName?.let{ children += LayoutNode.LeftBlock("Cashier: $it") }

        // ── Customer details ──────────────────────────────────────────────────────
        val custName  = customerName?.trim()?.takeIf  { it.isNotEmpty() }
        val custPhone = customerPhone?.trim()?.takeIf { it.isNotEmpty() }
        // The customer section brings its own divider and appears only when at least one of name
        // or phone survives trimming.
        if (custName != null || custPhone != null) {
            children += LayoutNode.Divider()
            children += LayoutNode.LeftBlock("Customer Details", TextStyleSpec(sizeSp = 20f, isBold = true))
            custName?.let  { children += LayoutNode.LeftBlock("Name  : $it") }
            custPhone?.let { children += LayoutNode.LeftBlock("Phone : $it") }
        }

        children += LayoutNode.Divider()

        // ── Item table ────────────────────────────────────────────────────────────
        val rows = items.map { item ->
            val lineTotal = kotlin.math.round(item.quantity * item.price).toInt().coerceAtLeast(0)
            // Each line total is quantity times price rounded to whole rupees, so 2 × 45.25 = 90.5
            // prints as 90 under ties-to-even; negative products print as 0.
            listOf(item.quantity.toString(), item.name, lineTotal.toString())
        }
        // The weights 0.12, 0.58 and 0.30 sum to 1, giving Qty, Item and Price their share of the
        // paper width.
        children += LayoutNode.Table(
            columns = itemColumns,
            rows    = rows,
            header = listOf("Qty", "Item", "Price"),
            headerStyle = TextStyleSpec(sizeSp = 20f, isBold = true),
            cellStyle   = TextStyleSpec(sizeSp = 20f),
        )

        // Per-item notes beneath rows
        items.forEach { item ->
            if (item.notes.isNotBlank()) {
                // Notes are listed after the whole table in item order, not under their own row,
                // and keep their original spacing.
                children += LayoutNode.LeftBlock("  * ${item.notes}", TextStyleSpec(sizeSp = 18f))
            }
        }

        children += LayoutNode.Divider()

        // ── GST summary ────────────────────────────────────────────────────────────
        if (gstBreakdown != null) {
            // The GST block appears only when a breakdown is supplied and is closed by its own
            // divider.
            children += LayoutNode.TwoColumnRow("Taxable amount", "Rs ${fmt(gstBreakdown.taxable)}")
            // An IGST amount above 0.005 would still show as at least 0.01 after two-decimal
            // formatting, so it selects the single IGST line; otherwise the tax prints as a CGST
            // and SGST split.
            if (gstBreakdown.igst > 0.005) {
                children += LayoutNode.TwoColumnRow("IGST @ ${gstBreakdown.gstPercent}%", "Rs ${fmt(gstBreakdown.igst)}")
            } else {
                // The rate is halved as a Double, so a gstPercent of 18 prints as "9.0%" and 5
                // prints as "2.5%".
                val half = gstBreakdown.gstPercent / 2.0
                children += LayoutNode.TwoColumnRow("CGST @ $half%", "Rs ${fmt(gstBreakdown.cgst)}")
                children += LayoutNode.TwoColumnRow("SGST @ $half%", "Rs ${fmt(gstBreakdown.sgst)}")
            }
            children += LayoutNode.Divider()
        }

        // The total shows whole rupees, unlike the two-decimal GST lines above it.
        children += LayoutNode.RightBlock("TOTAL Rs $computedTotal", TextStyleSpec(sizeSp = 24f, isBold = true, align = LayoutAlign.RIGHT))
        children += LayoutNode.Spacing(8)

        // Unlike the welcome message, this text is not trimmed; any non-blank value replaces the
        // default.
        val thankYou = thankYouMessage?.takeIf { it.isNotBlank() } ?: "Thank you!"
        children += LayoutNode.CenterBlock(thankYou, TextStyleSpec(sizeSp = 20f, align = LayoutAlign.CENTER))

        // ── Review QR ─────────────────────────────────────────────────────────────
        if (!reviewQrUrl.isNullOrBlank()) {
            children += LayoutNode.Divider()
            children += LayoutNode.CenterBlock("RATE YOUR VISIT", TextStyleSpec(sizeSp = 20f, isBold = true, align = LayoutAlign.CENTER))
            children += LayoutNode.CenterBlock("Scan to review us", TextStyleSpec(sizeSp = 18f, align = LayoutAlign.CENTER))
            // The module size is clamped to 12–48 px, so 60 becomes 48 and 4 becomes 12.
            val modulePx = reviewQrModulePx.coerceIn(12, 48)
            children += LayoutNode.QrPlaceholder(reviewQrUrl, modulePx, null)
        }

        children += LayoutNode.Spacing(6)
        // The footer line is fixed and is always printed.
        children += LayoutNode.Footer(lines = listOf("Powered by CymeTo"))
        children += LayoutNode.Spacing(12)

        // Children stay in insertion order, which is the vertical order on paper.
        return LayoutNode.Group(children)
    }

    // ─── buildKot ───────────────────────────────────────────────────────────────

    fun buildKot(
        items: List<EscPosEngine.BillItem>,
        orderNumber: String? = null,
        tableName: String? = null,
        tokenNumber: String? = null,
        customerName: String? = null,
        extensionNo: Int? = null,
        customerNotes: String? = null,
    ): LayoutNode {
        // The ticket always stamps the current time with seconds, and there is no parameter to
        // override it.
        val time = SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(Date())
        val children = mutableListOf<LayoutNode>()

        children += LayoutNode.CenterBlock(
            "KITCHEN ORDER",
            TextStyleSpec(sizeSp = 28f, isBold = true, underline = true, align = LayoutAlign.CENTER),
        )
        children += LayoutNode.Spacing(8)

        // A non-blank table name takes precedence; otherwise the token prints, shown as "---" when
        // null.
        if (!tableName.isNullOrBlank()) {
            children += LayoutNode.CenterBlock("TABLE: $tableName", TextStyleSpec(sizeSp = 28f, isBold = true, align = LayoutAlign.CENTER))
        } else {
            children += LayoutNode.CenterBlock("TOKEN: ${tokenNumber ?: "---"}", TextStyleSpec(sizeSp = 28f, isBold = true, align = LayoutAlign.CENTER))
        }

        // A missing order number prints as "#---", so the line always appears.
        children += LayoutNode.LeftBlock("Order: #${orderNumber ?: "---"}")
        children += LayoutNode.LeftBlock("Time: $time")

        // Zero or negative extension numbers are treated as absent.
        if (extensionNo != null && extensionNo > 0) {
            children += LayoutNode.LeftBlock("EXT. $extensionNo", TextStyleSpec(sizeSp = 22f, isBold = true))
        }
        customerName?.trim()?.takeIf  { it.isNotEmpty() }?.let {
            children += LayoutNode.LeftBlock("Customer: $it", TextStyleSpec(sizeSp = 20f, isBold = true))
        }
        customerNotes?.trim()?.takeIf { it.isNotEmpty() }?.let {
            children += LayoutNode.LeftBlock("Note: $it",    TextStyleSpec(sizeSp = 20f, isBold = true))
        }

        children += LayoutNode.Divider()

        // Locale.US makes uppercasing independent of the device locale.
        val rows = items.map { item ->
            // Names that need bitmap rendering keep their original case
            val name = if (LanguageDetector.needsBitmap(item.name)) item.name else item.name.uppercase(Locale.US)
            listOf(item.quantity.toString(), name)
        }
        // Kitchen cells use 22sp, larger than the bill's 20sp, and the table has only Qty and Item
        // columns.
        children += LayoutNode.Table(
            columns     = kotColumns,
            rows        = rows,
            header      = listOf("Qty", "Item"),
            headerStyle = TextStyleSpec(sizeSp = 20f, isBold = true),
            cellStyle   = TextStyleSpec(sizeSp = 22f),
        )

        items.forEach { item ->
            if (item.notes.isNotBlank()) {
                children += LayoutNode.LeftBlock("  * ${item.notes}", TextStyleSpec(sizeSp = 18f))
            }
        }

        children += LayoutNode.Divider()
        // The extra trailing space leaves blank paper after the last divider.
        children += LayoutNode.Spacing(16)

        return LayoutNode.Group(children)
    }

    /**
     * Locale.US forces a dot as the decimal separator, and no grouping is applied, so 1234.5
     * becomes "1234.50".
     */
    private fun fmt(v: Double): String = String.format(Locale.US, "%.2f", v)
}
