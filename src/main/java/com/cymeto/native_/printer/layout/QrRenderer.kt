/*
 * Encodes trimmed text as a QR code and copies ZXing's bit matrix into an ARGB bitmap, one pixel
 * per matrix entry, black for set and white for clear. A blank payload or any encoding failure
 * returns null instead of throwing, so callers must handle a missing image.
 */
package com.cymeto.native_.printer.layout

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Renders a QR payload to a black-on-white bitmap via ZXing. */
internal object QrRenderer {
    private const val TAG = "QrRenderer"

    fun render(data: String, sizePx: Int): Bitmap? {
        val payload = data.trim()
        if (payload.isEmpty()) return null
        // The requested size is clamped to 64–576 px, so 1000 becomes 576 and 10 becomes 64.
        val dim = sizePx.coerceIn(64, 576)
        return try {
            val hints = mapOf<EncodeHintType, Any>(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            )
            val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, dim, dim, hints)
            val w = matrix.width
            // The bitmap takes its size from the matrix, not from dim.
            val h = matrix.height
            // The array is filled row-major, giving index y*w+x, which matches setPixels with a
            // stride of w.
            val pixels = IntArray(w * h)
            var i = 0
            for (y in 0 until h) {
                for (x in 0 until w) {
                    pixels[i++] = if (matrix.get(x, y)) AndroidColor.BLACK else AndroidColor.WHITE
                }
            }
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, w, 0, 0, w, h)
            }
        } catch (e: Exception) {
            Log.w(TAG, "QR render failed: ${e.message}")
            null
        }
    }
}
