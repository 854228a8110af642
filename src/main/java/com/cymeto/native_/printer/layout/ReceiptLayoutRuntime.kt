/*
 * Process-wide entry point for receipt layout. It hands out layout engines sized from a character
 * width, and every engine shares one bitmap pool. It also loads logo images from data URLs or,
 * only when allowed, over HTTP. The context comes from UnicodePrintRuntime and may be null. Logos
 * wider than the allowed dot width are scaled down with their aspect ratio kept.
 */
package com.cymeto.native_.printer.layout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.cymeto.native_.printer.unicode.UnicodePrintRuntime
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

internal object ReceiptLayoutRuntime {
    private const val TAG = "ReceiptLayoutRuntime"

    /**
     * Volatile so a value written on one thread is seen by others.
     */
    @Volatile
    var enabled: Boolean = false

    /**
     * Every engine from engine() gets this same pool, which keeps up to six spare bitmaps.
     */
    private val pool = BitmapPool(maxPooled = 6)

    fun context(): Context? = UnicodePrintRuntime.context()

    fun engine(paperWidthChars: Int): ReceiptLayoutEngine =
        ReceiptLayoutEngine(context(), PaperSpec.fromChars(paperWidthChars), pool)

    fun loadLogoBitmap(logoUrl: String?, maxWidthDots: Int, allowNetwork: Boolean = false): Bitmap? {
        val u = logoUrl?.trim() ?: return null
        if (u.isEmpty()) return null
        return try {
            // Data URLs are decoded inline. Any other URL is fetched only when allowNetwork is
            // true, otherwise the logo is skipped.
            val decoded = when {
                u.startsWith("data:image/", ignoreCase = true) -> decodeDataUrl(u)
                allowNetwork -> loadHttp(u)
                else -> {
                    Log.d(TAG, "skip network logo on print path")
                    null
                }
            } ?: return null
            if (decoded.width <= maxWidthDots) return decoded
            // For example, a 768×300 image with maxWidthDots 384 gives a ratio of 0.5 and a
            // 384×150 result.
            val ratio = maxWidthDots.toFloat() / decoded.width
            val h = (decoded.height * ratio).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(decoded, maxWidthDots, h, true).also {
                // createScaledBitmap may return the source itself, so the original is recycled
                // only when a new bitmap was made.
                if (it !== decoded) decoded.recycle()
            }
        } catch (e: Exception) {
            Log.w(TAG, "logo load failed: ${e.message}")
            null
        }
    }

    private fun decodeDataUrl(dataUrl: String): Bitmap? {
        val comma = dataUrl.indexOf(',')
        if (comma < 0) return null
        val meta = dataUrl.substring(0, comma)
        val payload = dataUrl.substring(comma + 1)
        // A base64 marker in the header selects Base64; otherwise the payload is percent-decoded,
        // each escape giving one byte.
        val bytes = if (meta.contains("base64", ignoreCase = true)) {
            Base64.decode(payload, Base64.DEFAULT)
        } else {
            URLDecoder.decode(payload, StandardCharsets.ISO_8859_1.name()).toByteArray(StandardCharsets.ISO_8859_1)
        }
        // Empty decoded bytes yield null without calling BitmapFactory.
        if (bytes.isEmpty()) return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    private fun loadHttp(u: String): Bitmap? {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(u).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.instanceFollowRedirects = true
            conn.connect()
            return conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            // Disconnect runs even when connecting or decoding throws. The exception still
            // propagates to the catch in loadLogoBitmap.
            conn?.disconnect()
        }
    }
}
