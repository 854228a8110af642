package com.cymeto.native_.printer.unicode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.roundToInt

/**
 * Renders a row of labels into one ARGB bitmap, then converts to ESC/POS bytes ([EscPosRasterEncoder]).
 * Column widths follow [Column.weight] so layouts adapt to paper width.
 */
object UnicodeColumnTableRenderer {

    data class Column(
        val text: String,
        val weight: Double,
        val align: String = "left",
    )

    /**
     * @param totalWidthPx full printable row width in dots (at least 64).
     */
    fun renderRow(
        context: Context?,
        columns: List<Column>,
        totalWidthPx: Int,
        fontSizePx: Float = 22f,
        bold: Boolean = false,
    ): Bitmap {
        val maxW = totalWidthPx.coerceAtLeast(64)
        /**
         * Weights are floored at 0.01, so zero or negative weights still get a share and the sum
         * is never zero.
         */
        val weightSum = columns.sumOf { it.weight.coerceAtLeast(0.01) }.coerceAtLeast(0.01)
        val colWidths = IntArray(columns.size)
        var acc = 0
        /**
         * The last column takes the remainder to absorb rounding. For 512 px with weights 1,1,1
         * that gives 171, 171, 170. Every column is at least 8 px.
         */
        columns.forEachIndexed { i, col ->
            val w = if (i == columns.lastIndex) {
                (maxW - acc).coerceAtLeast(8)
            } else {
                (maxW * (col.weight.coerceAtLeast(0.01) / weightSum)).roundToInt().coerceAtLeast(8)
            }
            colWidths[i] = w
            acc += w
        }

        val cellBitmaps = ArrayList<Bitmap>(columns.size)
        var rowH = 1
        columns.forEachIndexed { i, col ->
            val paddedW = (colWidths[i] - 4).coerceAtLeast(8)
            // Text that needs bitmap rendering (e.g. Indic) gets 1.25x line spacing so
            // taller marks have headroom; other text uses 1.10x.
            val isIndic = LanguageDetector.needsBitmap(col.text)
            val rowLineSpacing = if (isIndic) 1.25f else 1.1f
            // 2 px horizontal padding on each side, 1 px vertical.
            val bmp = UnicodeBitmapRenderer.render(
                context = context,
                text = col.text,
                maxWidthPx = paddedW,
                style = UnicodeBitmapRenderer.TextStyle(
                    fontSizePx = fontSizePx,
                    bold = bold,
                    align = col.align,
                lineSpacingMult = rowLineSpacing,
                    horizontalPaddingPx = 2,
                    verticalPaddingPx = 1,
                ),
            )
            cellBitmaps += bmp
            // The row is as tall as its tallest cell. Shorter cells sit at the top on white.
            if (bmp.height > rowH) rowH = bmp.height
        }

        val out = Bitmap.createBitmap(maxW, rowH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        var x = 0
        columns.forEachIndexed { i, _ ->
            val bmp = cellBitmaps[i]
            val w = colWidths[i]
            val dx = when (columns[i].align.lowercase()) {
                "right" -> x + (w - bmp.width).coerceAtLeast(0)
                "center" -> x + ((w - bmp.width).coerceAtLeast(0) / 2)
                else -> x
            }
            canvas.drawBitmap(bmp, dx.toFloat(), 0f, Paint(Paint.FILTER_BITMAP_FLAG))
            // No cache is passed to render, so each cell bitmap belongs here and is recycled once
            // drawn.
            if (!bmp.isRecycled) bmp.recycle()
            x += w
        }
        return out
    }

    /** @param paperWidthChars characters per line; mapped to a row width of 384, 512 or 576 dots. */
    fun encodeRowGsV0(
        context: Context?,
        columns: List<Column>,
        paperWidthChars: Int,
        fontSizePx: Float = 22f,
        bold: Boolean = false,
        dither: DitherMode = DitherMode.THRESHOLD,
    ): ByteArray {
        // For example, 32 chars gives 384 dots, 40 gives 512, and 42 or more gives 576.
        val totalPx = when {
            paperWidthChars <= 32 -> 384
            paperWidthChars <= 40 -> 512
            else -> 576
        }
        val bmp = renderRow(
            context = context,
            columns = columns,
            totalWidthPx = totalPx,
            fontSizePx = fontSizePx,
            bold = bold,
        )
        val mono = MonochromeConverter.convert(bmp, dither)
        // Only the converted copy is used after this, so the ARGB row is released.
        if (!bmp.isRecycled) bmp.recycle()
        return EscPosRasterEncoder.encodeGsV0(mono)
    }
}
