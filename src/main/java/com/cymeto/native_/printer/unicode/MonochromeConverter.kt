/*
 * Turns an Android Bitmap into packed 1-bit rows. convert reads every pixel into a luminance
 * buffer, picks a dithering mode, reduces the buffer to a black/white BooleanArray and packs that
 * array into bytes. AUTO counts dark pixels to choose between Floyd–Steinberg and plain
 * thresholding, so Atkinson is used only when asked for. Both dithering routines work on a copy of
 * the buffer and push each pixel's rounding error onto neighbours not yet visited in row-major
 * order.
 */
package com.cymeto.native_.printer.unicode

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Convert a bitmap to 1-bit-per-pixel packed rows:
 *  - bit = 1 → black dot, MSB = left-most pixel of each byte.
 *  - rows padded to whole bytes.
 *
 * Optional Floyd–Steinberg or Atkinson dithering.
 */
object MonochromeConverter {

    /**
     * mode is the mode actually applied, so AUTO never appears here; packedRows holds height rows
     * of bytesPerRow bytes each.
     */
    data class Result(
        val width: Int,
        val height: Int,
        val packedRows: ByteArray,
        val bytesPerRow: Int,
        val mode: DitherMode,
    )

    fun convert(src: Bitmap, mode: DitherMode = DitherMode.AUTO): Result {
        val w = src.width
        val h = src.height
        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)
        // Luminance buffer
        val gray = FloatArray(w * h)
        for (i in pixels.indices) {
            val p = pixels[i]
            val a = Color.alpha(p)
            // Alpha is otherwise ignored: a pixel with alpha 16 or more is judged by its RGB
            // alone, so half-transparent black still prints black.
            if (a < 16) {
                gray[i] = 255f // transparent counts as white
            } else {
                val r = Color.red(p)
                val g = Color.green(p)
                val b = Color.blue(p)
                // Weighted luma in 0–255; pure red gives about 76, which threshold marks black.
                gray[i] = (0.299f * r + 0.587f * g + 0.114f * b)
            }
        }

        val chosen = when (mode) {
            DitherMode.AUTO -> chooseAuto(gray)
            else -> mode
        }

        val mono = when (chosen) {
            DitherMode.FLOYD_STEINBERG -> floydSteinberg(gray, w, h)
            DitherMode.ATKINSON -> atkinson(gray, w, h)
            else -> threshold(gray)
        }

        /**
         * Width 384 gives 48 bytes; width 10 gives 2, and the last six bits of each row stay 0,
         * meaning white.
         */
        val bytesPerRow = (w + 7) / 8
        val packed = ByteArray(bytesPerRow * h)
        for (y in 0 until h) {
            for (xb in 0 until bytesPerRow) {
                var b = 0
                for (bit in 0 until 8) {
                    val x = xb * 8 + bit
                    if (x < w) {
                        val on = mono[y * w + x]
                        // bit 0 sets mask 0x80, so x = 0 lands in the most significant bit.
                        if (on) b = b or (1 shl (7 - bit))
                    }
                }
                packed[y * bytesPerRow + xb] = b.toByte()
            }
        }
        return Result(w, h, packed, bytesPerRow, chosen)
    }

    private fun chooseAuto(gray: FloatArray): DitherMode {
        // Dither when between 2% and 45% of pixels are dark; otherwise threshold.
        var dark = 0
        // Dark means luminance under 200; 1,000 dark pixels out of 10,000 gives 0.1 and picks
        // Floyd–Steinberg, and maxOf keeps an empty bitmap from dividing by zero.
        for (g in gray) if (g < 200f) dark++
        val ratio = dark.toFloat() / maxOf(1, gray.size)
        return if (ratio in 0.02f..0.45f) DitherMode.FLOYD_STEINBERG else DitherMode.THRESHOLD
    }

    private fun threshold(gray: FloatArray): BooleanArray {
        val out = BooleanArray(gray.size)
        // The cut at 160 sits above the 128 used by both dithering routines, so pixels from 128 to
        // 159 print black here but not when dithered.
        for (i in gray.indices) out[i] = gray[i] < 160f
        return out
    }

    private fun floydSteinberg(gray: FloatArray, w: Int, h: Int): BooleanArray {
        // Error is added into a copy, leaving the caller's buffer unchanged.
        val g = gray.copyOf()
        val out = BooleanArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val i = y * w + x
                val old = g[i]
                val new = if (old < 128f) 0f else 255f
                out[i] = new < 128f
                // For old = 100, new is 0 and err is 100, so the right neighbour gains 43.75.
                val err = old - new
                // The weights 7, 3, 5 and 1 sum to 16, so all error is passed on except shares
                // that would fall outside the image.
                if (x + 1 < w) g[i + 1] += err * 7f / 16f
                if (y + 1 < h) {
                    if (x > 0) g[i + w - 1] += err * 3f / 16f
                    g[i + w] += err * 5f / 16f
                    if (x + 1 < w) g[i + w + 1] += err * 1f / 16f
                }
            }
        }
        return out
    }

    private fun atkinson(gray: FloatArray, w: Int, h: Int): BooleanArray {
        // Spreads 1/8 of the error to each of six neighbours.
        val g = gray.copyOf()
        val out = BooleanArray(w * h)
        fun add(xx: Int, yy: Int, e: Float) {
            // Neighbours outside the image are skipped, so their share of error is dropped.
            if (xx in 0 until w && yy in 0 until h) g[yy * w + xx] += e
        }
        for (y in 0 until h) {
            for (x in 0 until w) {
                val i = y * w + x
                val old = g[i]
                val new = if (old < 128f) 0f else 255f
                out[i] = new < 128f
                // Six shares of one eighth pass on only three quarters of the error; for old = 100
                // each neighbour gains 12.5 and 25 is discarded.
                val err = (old - new) / 8f
                add(x + 1, y, err)
                add(x + 2, y, err)
                add(x - 1, y + 1, err)
                add(x, y + 1, err)
                add(x + 1, y + 1, err)
                add(x, y + 2, err)
            }
        }
        return out
    }
}
