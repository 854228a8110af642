package com.cymeto.native_.printer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Loads a bitmap (data URL or HTTP/HTTPS) and converts it to ESC/POS GS v 0 raster bytes.
 * Pixels are converted with a simple luminance threshold (good for logos / line art).
 */
object EscPosBitmap {

  fun loadAndRasterize(logoUrl: String?, maxWidthDots: Int, allowNetwork: Boolean = false): ByteArray? {
    // A null or blank URL returns null without any work.
    val u = logoUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return try {
      val bmp = when {
        // Non-data URLs are fetched only when allowNetwork is true; otherwise the result is null.
        u.startsWith("data:image/", ignoreCase = true) -> decodeDataUrlBitmap(u)
        allowNetwork -> loadBitmapFromHttp(u)
        else -> null
      } ?: return null

      val scaled = scaleDown(bmp, maxWidthDots)
      // The original is recycled only when scaleDown returned a new bitmap. Any exception makes
      // the whole call return null.
      if (scaled != bmp) bmp.recycle()
      val raster = toGsV0Raster(scaled)
      scaled.recycle()
      raster
    } catch (e: Exception) {
      null
    }
  }

  private fun decodeDataUrlBitmap(dataUrl: String): Bitmap? {
    val comma = dataUrl.indexOf(',')
    if (comma < 0) return null
    val meta = dataUrl.substring(0, comma)
    val payload = dataUrl.substring(comma + 1)
    return if (meta.contains("base64", ignoreCase = true)) {
      val bytes = Base64.decode(payload, Base64.DEFAULT)
      if (bytes.isEmpty()) return null
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } else {
      // Percent escapes are bytes, so they are decoded as ISO-8859-1 and read back one byte each.
      val decoded = URLDecoder.decode(payload, StandardCharsets.ISO_8859_1.name())
      val bytes = decoded.toByteArray(Charsets.ISO_8859_1)
      if (bytes.isEmpty()) return null
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
  }

  private fun loadBitmapFromHttp(u: String): Bitmap? {
    var conn: HttpURLConnection? = null
    try {
      val url = URL(u)
      conn = url.openConnection() as HttpURLConnection
      // The connect timeout is 10 s and the read timeout is 15 s.
      conn.connectTimeout = 10_000
      conn.readTimeout = 15_000
      conn.instanceFollowRedirects = true
      conn.connect()
      return conn.inputStream.use { BitmapFactory.decodeStream(it) }
    } finally {
      conn?.disconnect()
    }
  }

  private fun scaleDown(bmp: Bitmap, maxWidth: Int): Bitmap {
    if (bmp.width <= maxWidth) return bmp
    val ratio = maxWidth.toFloat() / bmp.width
    // A 1000×500 image at maxWidth 384 gives ratio 0.384 and h = 192. Clamping to 1 keeps very
    // wide images at least one row tall.
    val h = (bmp.height * ratio).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(bmp, maxWidth, h, true)
  }

  /** GS v 0 — MSB is the leftmost pixel, one bit per pixel (1 = black). */
  private fun toGsV0Raster(bitmap: Bitmap): ByteArray {
    val w = bitmap.width
    val h = bitmap.height
    // Rows are rounded up to whole bytes: w = 100 gives 13 bytes, and the last 4 bits stay 0
    // (white).
    val bytesPerRow = (w + 7) / 8
    val out = ByteArrayOutputStream(bytesPerRow * h + 8)
    out.write(0x1d) // GS
    out.write(0x76) // 'v'
    out.write(0x30) // '0'
    out.write(0x00) // normal density
    // Width in bytes and height are each sent as little-endian 16-bit values, low byte first.
    out.write(bytesPerRow and 0xff)
    out.write((bytesPerRow shr 8) and 0xff)
    out.write(h and 0xff)
    out.write((h shr 8) and 0xff)

    for (y in 0 until h) {
      for (xb in 0 until bytesPerRow) {
        var b = 0
        for (bit in 0 until 8) {
          val x = xb * 8 + bit
          if (x < w) {
            val c = bitmap.getPixel(x, y)
            // This is an unweighted RGB mean. Pixels more than half transparent count as the white
            // paper, so a transparent background does not print black.
            val lum = (Color.red(c) + Color.green(c) + Color.blue(c)) / 3
            // Pixels darker than 128 set their bit, with bit 7 as the leftmost pixel of the byte.
            if (lum < 128 && Color.alpha(c) >= 128) b = b or (1 shl (7 - bit))
          }
        }
        out.write(b)
      }
    }
    return out.toByteArray()
  }
}
