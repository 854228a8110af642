/*
 * Two entry points turn bill or KOT fields into a LayoutNode through ReceiptDocumentBuilder and
 * hand it to one shared private render step. That step gets an engine from ReceiptLayoutRuntime
 * for the given character width, times its renderPreview call, and encodes the resulting bitmap as
 * PNG in single-line Base64. Only the bill path does extra preparation: it resolves the paper
 * spec, loads a logo bitmap and scales the review QR module size. The KOT path passes its fields
 * straight through. No state is kept between calls, since the object holds only a log tag.
 */
package com.cymeto.native_.printer.layout

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import com.cymeto.native_.printer.EscPosEngine
import com.cymeto.native_.printer.GstBreakdown
import java.io.ByteArrayOutputStream

/**
 * Builds bill and KOT layouts and renders them to a preview bitmap plus its PNG in Base64.
 */
object ReceiptPreview {

    private const val TAG = "ReceiptPreview"

    /**
     * Carries the bitmap together with its encoded PNG so a caller can either draw it or send it
     * on. Width and height are copied from the bitmap, and renderMs covers only the renderPreview
     * call, not the PNG encoding.
     */
    data class PreviewResult(
        val bitmap: Bitmap,
        val pngBase64: String,
        val width: Int,
        val height: Int,
        val renderMs: Double,
    )

    fun previewBill(
        paperWidthChars: Int,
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
    ): PreviewResult {
        /**
         * The paper spec is used here only for its printable width as the default logo limit;
         * rendering itself receives the raw character width.
         */
        val paper = PaperSpec.fromChars(paperWidthChars)
        /**
         * An explicit logo width is clamped to 80..576 dots, so 1000 becomes 576 and 40 becomes
         * 80. With no value given, the paper's printable width in dots is used.
         */
        val logoMax = logoMaxWidthDots?.coerceIn(80, 576) ?: paper.printableWidthDots
        val logo = ReceiptLayoutRuntime.loadLogoBitmap(logoUrl, logoMax, true)
        // QR module size (3..8) scaled to preview pixels
        val qrPx = ((reviewQrModuleSize ?: 4).coerceIn(3, 8) * 6)
        val doc = ReceiptDocumentBuilder.buildBill(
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
            reviewQrModulePx = qrPx,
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
        /**
         * The bill and KOT paths share this render step, so both are sized by the same character
         * width.
         */
        return render(doc, paperWidthChars)
    }

    fun previewKot(
        paperWidthChars: Int,
        items: List<EscPosEngine.BillItem>,
        orderNumber: String? = null,
        tableName: String? = null,
        tokenNumber: String? = null,
        customerName: String? = null,
        extensionNo: Int? = null,
        customerNotes: String? = null,
    ): PreviewResult {
        val doc = ReceiptDocumentBuilder.buildKot(
            items = items,
            orderNumber = orderNumber,
            tableName = tableName,
            tokenNumber = tokenNumber,
            customerName = customerName,
            extensionNo = extensionNo,
            customerNotes = customerNotes,
        )
        return render(doc, paperWidthChars)
    }

    private fun render(doc: LayoutNode, paperWidthChars: Int): PreviewResult {
        val engine = ReceiptLayoutRuntime.engine(paperWidthChars)
        // Timing starts after the engine lookup, so the cost of getting the engine is not counted
        // in renderMs.
        val t0 = System.nanoTime()
        val bmp = engine.renderPreview(doc)
        // Nanoseconds are divided by 1_000_000.0 to give fractional milliseconds, so 2_500_000 ns
        // becomes 2.5 ms.
        val ms = (System.nanoTime() - t0) / 1_000_000.0
        val b64 = toPngBase64(bmp)
        // String.format here uses the default locale, so the decimal separator in this log line
        // can vary by device.
        Log.d(TAG, "preview ${bmp.width}x${bmp.height} in ${"%.1f".format(ms)}ms")
        return PreviewResult(
            bitmap = bmp,
            pngBase64 = b64,
            width = bmp.width,
            height = bmp.height,
            renderMs = ms,
        )
    }

    private fun toPngBase64(bmp: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
        // NO_WRAP keeps the Base64 text on one line with no inserted line breaks.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }
}
