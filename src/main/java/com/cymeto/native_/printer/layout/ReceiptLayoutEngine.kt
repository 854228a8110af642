/*
 * Lays out a tree of LayoutNode receipt elements on a white bitmap as wide as the paper's
 * printable width, then turns it into ESC/POS raster bytes. The work runs in two passes. measure
 * walks the tree and stores measuredWidth and measuredHeight on every node, and draw then walks it
 * again, moving a y cursor down the page. Several draw cases advance by the stored heights, so
 * measure must run on the same tree first. The finished bitmap is thresholded to monochrome and
 * encoded, and bitmaps are taken from and handed back to a BitmapPool.
 */
package com.cymeto.native_.printer.layout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.util.Log
import com.cymeto.native_.printer.unicode.DitherMode
import com.cymeto.native_.printer.unicode.EscPosRasterEncoder
import com.cymeto.native_.printer.unicode.MonochromeConverter
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * context may be null and is only passed on to Typography. The bitmap in each RenderResult comes
 * from bitmapPool, and recycle hands it back.
 */
internal class ReceiptLayoutEngine(
    private val context: Context?,
    private val paper: PaperSpec,
    private val bitmapPool: BitmapPool = BitmapPool(),
) {

    /**
     * bitmap is the colour canvas before monochrome conversion. escPosBytes are encoded from the
     * thresholded copy. width and height match the bitmap.
     */
    data class RenderResult(
        val bitmap: Bitmap,
        val escPosBytes: ByteArray,
        val renderMs: Double,
        val width: Int,
        val height: Int,
    )

    /**
     * With printableWidthDots 384, contentW is 376 and content is drawn from x = 4, which leaves
     * H_PAD dots on each side. The floor of 32 keeps a usable wrap width on very narrow paper. The
     * height floor of 1 gives an empty tree a one-row bitmap.
     */
    fun measureAndRender(root: LayoutNode): RenderResult {
        val t0 = System.nanoTime()
        val contentW = (paper.printableWidthDots - H_PAD * 2).coerceAtLeast(32)
        measure(root, contentW)
        val totalH = root.measuredHeight.coerceAtLeast(1)
        // canvas width = full paper printable width
        val pageW = paper.printableWidthDots
        val bmp = bitmapPool.obtain(pageW, totalH)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        draw(canvas, root, H_PAD.toFloat(), 0f, contentW)
        /**
         * Plain thresholding, with no error diffusion, turns the anti-aliased drawing into pure
         * black and white.
         */
        val mono = MonochromeConverter.convert(bmp, DitherMode.THRESHOLD)
        val bytes = EscPosRasterEncoder.encodeGsV0(mono)
        /**
         * The elapsed time covers measuring, drawing, conversion and encoding.
         */
        val ms = (System.nanoTime() - t0) / 1_000_000.0
        Log.d(TAG, "render ${pageW}x${totalH} in ${"%.1f".format(ms)}ms bytes=${bytes.size}")
        return RenderResult(bmp, bytes, ms, pageW, totalH)
    }

    /**
     * The copy is made before the pooled bitmap goes back to the pool, so the returned preview
     * stays valid when the pool reuses the original.
     */
    fun renderPreview(root: LayoutNode): Bitmap {
        val result = measureAndRender(root)
        val preview = result.bitmap.copy(Bitmap.Config.ARGB_8888, false)
        bitmapPool.recycle(result.bitmap)
        return preview
    }

    fun recycle(bitmap: Bitmap) {
        bitmapPool.recycle(bitmap)
    }

    /**
     * Every case sets the width to contentW and sets a height. That height must equal how far draw
     * moves the cursor for the same node, or the nodes that follow will overlap or leave gaps.
     */
    private fun measure(node: LayoutNode, contentW: Int) {
        when (node) {
            is LayoutNode.Spacing -> {
                node.measuredHeight = node.heightPx
                node.measuredWidth = contentW
            }
            is LayoutNode.Divider -> {
                val paint = Typography.paintFor(context, "-", node.style)
                // A divider is one dash line tall, and draw advances by this stored value.
                val h = Typography.lineHeightPx(paint, "-").roundToInt()
                node.measuredHeight = h
                node.measuredWidth = contentW
            }
            is LayoutNode.Group -> {
                // A group stacks its children with no gap, so its height is the plain sum of
                // theirs.
                var h = 0
                node.children.forEach { child ->
                    measure(child, contentW)
                    h += child.measuredHeight
                }
                node.measuredHeight = h
                node.measuredWidth = contentW
            }
            is LayoutNode.Header -> {
                val titlePaint = Typography.paintFor(context, node.title, node.titleStyle)
                // The title wraps to at least 2 lines, and draw passes the same limit so the
                // heights agree.
                val titleLines = WordWrap.wrap(node.title, titlePaint, contentW, node.titleStyle.maxLines.coerceAtLeast(2))
                var h = titleLines.sumOf { ceil(it.heightPx).toInt() }
                // Blank subtitle lines add no height, and draw skips them as well.
                node.subtitleLines.forEach { line ->
                    if (line.isNotBlank()) {
                        val p = Typography.paintFor(context, line, node.subtitleStyle)
                        val wl = WordWrap.wrap(line, p, contentW, 0)
                        h += wl.sumOf { ceil(it.heightPx).toInt() }
                    }
                }
                node.measuredHeight = h
                node.measuredWidth = contentW
            }
            is LayoutNode.Footer -> {
                var h = 0
                node.lines.forEach { line ->
                    val p = Typography.paintFor(context, line, node.style)
                    val wl = WordWrap.wrap(line, p, contentW, 0)
                    h += wl.sumOf { ceil(it.heightPx).toInt() }
                }
                node.measuredHeight = h
                node.measuredWidth = contentW
            }
            is LayoutNode.Table -> measureTable(node, contentW)
            is LayoutNode.Columns -> measureColumns(node, contentW)
            is LayoutNode.TwoColumnRow -> measureTwoColumn(node, contentW)
            is LayoutNode.Image -> {
                // Images are only scaled down, never up. For example, contentW 376 and fraction
                // 0.5 give a target of 188. A 400x200 bitmap then scales by 0.47 and is 94 tall.
                val targetW = (contentW * node.maxWidthFraction).roundToInt().coerceAtLeast(8)
                val scale = if (node.bitmap.width > targetW) targetW.toFloat() / node.bitmap.width else 1f
                node.measuredWidth = contentW
                node.measuredHeight = max(1, (node.bitmap.height * scale).roundToInt())
            }
            is LayoutNode.QrPlaceholder -> {
                // The QR side is 8 times the module size, held between 96 dots and the content
                // width. A non-blank label adds its one wrapped line, in the font draw uses.
                val size = (node.modulePx * 8).coerceIn(96, contentW)
                // For example, modulePx 4 gives 32, which is raised to 96. modulePx 60 on 376
                // content gives 480, which is capped at 376.
                node.measuredWidth = contentW
                node.measuredHeight = size + (node.label?.takeIf { it.isNotBlank() }?.let { label ->
                    val labelPaint = Typography.paintFor(context, label, QR_LABEL_STYLE)
                    WordWrap.wrap(label, labelPaint, contentW, 1).sumOf { ceil(it.heightPx).toInt() }
                } ?: 0)
            }
            is LayoutNode.BarcodePlaceholder -> {
                node.measuredWidth = contentW
                // The barcode reserves heightPx plus 24 dots, and draw leaves that space blank.
                node.measuredHeight = node.heightPx + 24
            }
            is LayoutNode.CenterBlock,
            is LayoutNode.LeftBlock,
            is LayoutNode.RightBlock,
            is LayoutNode.TextBlock,
            is LayoutNode.Paragraph,
            -> {
                // The five text kinds share this path. textOf forces the alignment for the Center,
                // Left and Right blocks. The floor of 1 keeps empty text from taking zero height.
                val (text, style) = textOf(node)
                val paint = Typography.paintFor(context, text, style)
                val lines = WordWrap.wrap(text, paint, contentW, style.maxLines)
                node.measuredHeight = lines.sumOf { ceil(it.heightPx).toInt() }.coerceAtLeast(1)
                node.measuredWidth = contentW
            }
        }
    }

    /**
     * rowGapPx follows the header and every row, including the last one, just as drawTable
     * advances.
     */
    private fun measureTable(node: LayoutNode.Table, contentW: Int) {
        val colWidths = columnPixelWidths(node.columns, contentW)
        var h = 0
        node.header?.let {
            h += measureTableRow(it, node.columns, colWidths, node.headerStyle)
            h += node.rowGapPx
        }
        node.rows.forEach { row ->
            h += measureTableRow(row, node.columns, colWidths, node.cellStyle)
            h += node.rowGapPx
        }
        node.measuredHeight = h.coerceAtLeast(1)
        node.measuredWidth = contentW
    }

    /**
     * A row is as tall as its tallest wrapped cell. Missing cells count as empty strings, and
     * cells beyond the column count are ignored. The wrap width is the column width minus both
     * paddings, with a floor of 8. For example, 100 - 4 - 4 gives 92.
     */
    private fun measureTableRow(
        cells: List<String>,
        columns: List<LayoutNode.Table.Column>,
        colWidths: IntArray,
        style: TextStyleSpec,
    ): Int {
        var rowH = 0
        columns.indices.forEach { i ->
            val text = cells.getOrElse(i) { "" }
            val cellW = (colWidths[i] - columns[i].paddingStartPx - columns[i].paddingEndPx).coerceAtLeast(8)
            val paint = Typography.paintFor(context, text, style)
            val lines = WordWrap.wrap(text, paint, cellW, 0)
            val h = lines.sumOf { ceil(it.heightPx).toInt() }
            if (h > rowH) rowH = h
        }
        return rowH
    }

    /**
     * A Columns node is measured as a single table row with no row gap.
     */
    private fun measureColumns(node: LayoutNode.Columns, contentW: Int) {
        val colWidths = columnPixelWidths(node.columns, contentW)
        node.measuredWidth = contentW
        node.measuredHeight = measureTableRow(node.cells, node.columns, colWidths, node.style)
    }

    /**
     * The left side gets its weighted share and the right side gets the rest. For example, 376 *
     * 0.6 = 225.6 rounds to 226 for the left, which leaves 150 for the right. The floors of 8 can
     * push the sum past contentW when the weight is near 0 or 1.
     */
    private fun measureTwoColumn(node: LayoutNode.TwoColumnRow, contentW: Int) {
        val leftW = (contentW * node.leftWeight).roundToInt().coerceAtLeast(8)
        val rightW = (contentW - leftW).coerceAtLeast(8)
        val leftPaint = Typography.paintFor(context, node.left, node.style)
        val rightPaint = Typography.paintFor(context, node.right, node.style.copy(align = LayoutAlign.RIGHT))
        val leftLines = WordWrap.wrap(node.left, leftPaint, leftW, 0)
        val rightLines = WordWrap.wrap(node.right, rightPaint, rightW, 0)
        val h = maxOf(
            leftLines.sumOf { ceil(it.heightPx).toInt() },
            rightLines.sumOf { ceil(it.heightPx).toInt() },
        )
        node.measuredHeight = h
        node.measuredWidth = contentW
    }

    /**
     * Each column except the last gets its rounded weight share, with a floor of 8. The last
     * column takes what remains, so the widths add up to contentW unless a floor applies. For
     * example, weights 2, 1, 1 on 376 give 188, 94 and 94. The total-weight floor avoids dividing
     * by zero when all weights are 0, and an empty column list gives an empty array.
     */
    private fun columnPixelWidths(columns: List<LayoutNode.Table.Column>, contentW: Int): IntArray {
        val totalWeight = columns.sumOf { it.weight.toDouble() }.toFloat().coerceAtLeast(0.0001f)
        val widths = IntArray(columns.size)
        var assigned = 0
        columns.indices.forEach { i ->
            if (i == columns.lastIndex) {
                widths[i] = (contentW - assigned).coerceAtLeast(8)
            } else {
                val w = (contentW * (columns[i].weight / totalWeight)).roundToInt().coerceAtLeast(8)
                widths[i] = w
                assigned += w
            }
        }
        return widths
    }

    /**
     * x is the left edge of the content area and y is the top of this node. The return value is
     * the y just below the node, which the Group case threads from child to child.
     */
    private fun draw(canvas: Canvas, node: LayoutNode, x: Float, y: Float, contentW: Int): Float {
        var cy = y
        when (node) {
            is LayoutNode.Spacing -> {
                cy += node.heightPx
            }
            is LayoutNode.Divider -> {
                val paint = Typography.paintFor(context, "-", node.style)
                // The divider line is built to fill the width, but the cursor moves by
                // measuredHeight, not by the built line's height, so it stays in step with
                // measure.
                val line = buildDivider(paint, contentW)
                drawAlignedLines(canvas, listOf(line), paint, x, cy, contentW, LayoutAlign.LEFT)
                cy += node.measuredHeight
            }
            is LayoutNode.Group -> {
                node.children.forEach { cy = draw(canvas, it, x, cy, contentW) }
            }
            is LayoutNode.Header -> {
                val titlePaint = Typography.paintFor(context, node.title, node.titleStyle)
                // Each paint from paintFor is given its colour before drawing. The inverse text
                // case is the only one that uses white.
                titlePaint.color = Color.BLACK
                val wl = WordWrap.wrap(node.title, titlePaint, contentW, node.titleStyle.maxLines.coerceAtLeast(2))
                cy = drawAlignedLines(canvas, wl, titlePaint, x, cy, contentW, LayoutAlign.CENTER)
                node.subtitleLines.forEach { line ->
                    if (line.isNotBlank()) {
                        val p = Typography.paintFor(context, line, node.subtitleStyle)
                        p.color = Color.BLACK
                        val lines = WordWrap.wrap(line, p, contentW, 0)
                        cy = drawAlignedLines(canvas, lines, p, x, cy, contentW, LayoutAlign.CENTER)
                    }
                }
            }
            is LayoutNode.Footer -> {
                node.lines.forEach { line ->
                    val p = Typography.paintFor(context, line, node.style)
                    p.color = Color.BLACK
                    val lines = WordWrap.wrap(line, p, contentW, 0)
                    cy = drawAlignedLines(canvas, lines, p, x, cy, contentW, LayoutAlign.CENTER)
                }
            }
            is LayoutNode.Table -> {
                cy = drawTable(canvas, node, x, cy, contentW)
            }
            is LayoutNode.Columns -> {
                val colWidths = columnPixelWidths(node.columns, contentW)
                val rowH = drawTableRow(canvas, node.cells, node.columns, colWidths, node.style, x, cy)
                cy += rowH
            }
            is LayoutNode.TwoColumnRow -> {
                cy = drawTwoColumn(canvas, node, x, cy, contentW)
            }
            is LayoutNode.Image -> {
                // This recomputes the same scale as measure, so drawH equals the stored
                // measuredHeight.
                val targetW = (contentW * node.maxWidthFraction).roundToInt().coerceAtLeast(8)
                val scale = if (node.bitmap.width > targetW) targetW.toFloat() / node.bitmap.width else 1f
                val drawW = (node.bitmap.width * scale).roundToInt()
                val drawH = (node.bitmap.height * scale).roundToInt()
                val originX = when (node.align) {
                    LayoutAlign.CENTER -> x + (contentW - drawW) / 2f
                    LayoutAlign.RIGHT -> x + (contentW - drawW)
                    LayoutAlign.LEFT -> x
                }
                val dest = RectF(originX, cy, originX + drawW, cy + drawH)
                // A null source rect draws the whole bitmap scaled into dest. The filter flag
                // smooths that scaling.
                canvas.drawBitmap(node.bitmap, null, dest, Paint(Paint.FILTER_BITMAP_FLAG))
                cy += drawH
            }
            is LayoutNode.QrPlaceholder -> {
                val size = (node.modulePx * 8).coerceIn(96, contentW)
                // If the renderer returns null, the cursor still moves by the measured height, so
                // the layout below does not shift. A rendered QR bitmap is recycled right after it
                // is drawn.
                val qr = QrRenderer.render(node.data, size)
                if (qr != null) {
                    // The QR fills the measured size x size square, whatever size the encoder made.
                    val originX = x + (contentW - size) / 2f
                    canvas.drawBitmap(qr, null, RectF(originX, cy, originX + size, cy + size), Paint(Paint.FILTER_BITMAP_FLAG))
                    if (!qr.isRecycled) qr.recycle()
                    cy += size
                    // The label is drawn only when it is non-blank, matching the extra height that
                    // measure added.
                    if (!node.label.isNullOrBlank()) {
                        val labelPaint = Typography.paintFor(context, node.label, QR_LABEL_STYLE)
                        labelPaint.color = Color.BLACK
                        val lines = WordWrap.wrap(node.label, labelPaint, contentW, 1)
                        cy = drawAlignedLines(canvas, lines, labelPaint, x, cy, contentW, LayoutAlign.CENTER)
                    }
                } else {
                    cy += node.measuredHeight
                }
            }
            is LayoutNode.BarcodePlaceholder -> {
                // barcodes are not rasterized; only the measured space is reserved
                cy += node.measuredHeight
            }
            is LayoutNode.CenterBlock,
            is LayoutNode.LeftBlock,
            is LayoutNode.RightBlock,
            is LayoutNode.TextBlock,
            is LayoutNode.Paragraph,
            -> {
                val (text, style) = textOf(node)
                val paint = Typography.paintFor(context, text, style)
                // For inverse text, a black band covers the measured height across the full
                // content width, and the text is drawn in white on top of it.
                if (style.inverse) {
                    val rectBottom = cy + node.measuredHeight
                    canvas.drawRect(x, cy, x + contentW, rectBottom, Paint().apply { color = Color.BLACK })
                    paint.color = Color.WHITE
                } else {
                    paint.color = Color.BLACK
                }
                val lines = WordWrap.wrap(text, paint, contentW, style.maxLines)
                cy = drawAlignedLines(canvas, lines, paint, x, cy, contentW, style.align)
            }
        }
        return cy
    }

    /**
     * This mirrors measureTable: the same column widths, the header first when present, and
     * rowGapPx after every row.
     */
    private fun drawTable(
        canvas: Canvas,
        node: LayoutNode.Table,
        x: Float,
        y: Float,
        contentW: Int,
    ): Float {
        var cy = y
        val colWidths = columnPixelWidths(node.columns, contentW)
        node.header?.let {
            val h = drawTableRow(canvas, it, node.columns, colWidths, node.headerStyle, x, cy)
            cy += h
            cy += node.rowGapPx
        }
        node.rows.forEach { row ->
            val h = drawTableRow(canvas, row, node.columns, colWidths, node.cellStyle, x, cy)
            cy += h
            cy += node.rowGapPx
        }
        return cy
    }

    /**
     * This works in two passes. The first wraps every cell to find the row height, and the second
     * draws each cell top-aligned at y, inset by its start padding. cx then moves by the full
     * column width, so padding never shifts later columns. It returns the row height, not a y
     * position.
     */
    private fun drawTableRow(
        canvas: Canvas,
        cells: List<String>,
        columns: List<LayoutNode.Table.Column>,
        colWidths: IntArray,
        style: TextStyleSpec,
        x: Float,
        y: Float,
    ): Int {
        var rowH = 0
        val cellLines = ArrayList<List<WrappedLine>>(columns.size)
        val paints = ArrayList<TextPaint>(columns.size)
        columns.indices.forEach { i ->
            val text = cells.getOrElse(i) { "" }
            val cellW = (colWidths[i] - columns[i].paddingStartPx - columns[i].paddingEndPx).coerceAtLeast(8)
            val paint = Typography.paintFor(context, text, style)
            paint.color = Color.BLACK
            val lines = WordWrap.wrap(text, paint, cellW, 0)
            cellLines.add(lines)
            paints.add(paint)
            val h = lines.sumOf { ceil(it.heightPx).toInt() }
            if (h > rowH) rowH = h
        }
        var cx = x
        columns.indices.forEach { i ->
            val col = columns[i]
            val cellW = (colWidths[i] - col.paddingStartPx - col.paddingEndPx).coerceAtLeast(8)
            val lines = cellLines[i]
            val paint = paints[i]
            drawAlignedLines(canvas, lines, paint, cx + col.paddingStartPx, y, cellW, col.align)
            cx += colWidths[i]
        }
        return rowH
    }

    /**
     * Both sides start at the same y and are top-aligned. The result is y plus the taller side's
     * height, matching measureTwoColumn.
     */
    private fun drawTwoColumn(canvas: Canvas, node: LayoutNode.TwoColumnRow, x: Float, y: Float, contentW: Int): Float {
        val leftW = (contentW * node.leftWeight).roundToInt().coerceAtLeast(8)
        val rightW = (contentW - leftW).coerceAtLeast(8)
        val leftPaint = Typography.paintFor(context, node.left, node.style).apply { color = Color.BLACK }
        val rightPaint = Typography.paintFor(context, node.right, node.style.copy(align = LayoutAlign.RIGHT)).apply { color = Color.BLACK }
        val leftLines = WordWrap.wrap(node.left, leftPaint, leftW, 0)
        val rightLines = WordWrap.wrap(node.right, rightPaint, rightW, 0)
        drawAlignedLines(canvas, leftLines, leftPaint, x, y, leftW, LayoutAlign.LEFT)
        drawAlignedLines(canvas, rightLines, rightPaint, x + leftW, y, rightW, LayoutAlign.RIGHT)
        val h = maxOf(
            leftLines.sumOf { ceil(it.heightPx).toInt() },
            rightLines.sumOf { ceil(it.heightPx).toInt() },
        )
        return y + h
    }

    /**
     * Each line is placed from its own measured width and drawn at its baseline offset below the
     * line top. The return value is the y below the last line. For example, a 100-wide line
     * centred in 376 starts at x + 138.
     */
    private fun drawAlignedLines(
        canvas: Canvas,
        lines: List<WrappedLine>,
        paint: TextPaint,
        x: Float,
        y: Float,
        maxWidth: Int,
        align: LayoutAlign,
    ): Float {
        var cy = y
        lines.forEach { line ->
            val lx = when (align) {
                LayoutAlign.CENTER -> x + (maxWidth - line.widthPx) / 2f
                LayoutAlign.RIGHT -> x + (maxWidth - line.widthPx)
                LayoutAlign.LEFT -> x
            }
            canvas.drawText(line.text, lx, cy + line.baseline, paint)
            cy += line.heightPx
        }
        return cy
    }

    /**
     * The count is as many dashes as fit. For example, 376 / 12 = 31.33 gives 31 dashes. The floor
     * on charW avoids dividing by zero. The height is 1.1 times the font's ascent-to-descent span,
     * and the baseline is -ascent because ascent is negative.
     */
    private fun buildDivider(paint: TextPaint, contentW: Int): WrappedLine {
        val dash = "-"
        val charW = paint.measureText(dash).coerceAtLeast(1f)
        val count = (contentW / charW).toInt().coerceAtLeast(1)
        val text = dash.repeat(count)
        val fm = paint.fontMetrics
        return WrappedLine(text, paint.measureText(text), (fm.descent - fm.ascent) * 1.1f, -fm.ascent)
    }

    /**
     * Only the five text kinds reach this from measure and draw. Any other node falls back to an
     * empty string with the default style.
     */
    private fun textOf(node: LayoutNode): Pair<String, TextStyleSpec> = when (node) {
        is LayoutNode.TextBlock -> node.text to node.style
        is LayoutNode.Paragraph -> node.text to node.style
        is LayoutNode.CenterBlock -> node.text to node.style.copy(align = LayoutAlign.CENTER)
        is LayoutNode.LeftBlock -> node.text to node.style.copy(align = LayoutAlign.LEFT)
        is LayoutNode.RightBlock -> node.text to node.style.copy(align = LayoutAlign.RIGHT)
        else -> "" to TextStyleSpec()
    }

    companion object {
        private const val TAG = "ReceiptLayoutEngine"
        /** The QR label's font, shared by measure and draw so both give it the same height. */
        private val QR_LABEL_STYLE = TextStyleSpec(sizeSp = 16f, align = LayoutAlign.CENTER)
        /**
         * This is the horizontal margin in dots on each side of the content area.
         */
        private const val H_PAD = 4
    }
}
