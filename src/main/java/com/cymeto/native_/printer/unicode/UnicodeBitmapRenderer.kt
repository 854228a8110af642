package com.cymeto.native_.printer.unicode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

/**
 * Renders a single line/paragraph of arbitrary UTF‑8 text into an ARGB_8888 bitmap for ESC/POS raster
 * printing (`GS v 0`). Optimised for short receipt lines:
 *   * single StaticLayout pass,
 *   * background fill uses `drawColor` on the canvas,
 *   * caller can pass a [Typeface] to avoid the registry hit on hot print paths,
 *   * an optional [BitmapGlyphCache] returns previously rendered bitmaps.
 *
 * The bitmap returned here is consumed by [com.cymeto.native_.printer.unicode.MonochromeConverter]
 * and [com.cymeto.native_.printer.unicode.EscPosRasterEncoder].
 */
object UnicodeBitmapRenderer {

    /**
     * @param context context handed to [TypefaceRegistry] for the typeface lookup.
     * @param text UTF‑8 string. Newlines/CRs are normalised to `\n`.
     * @param maxWidthPx the maximum bitmap width (usually printer dot width, e.g. 384 / 576).
     * @param style draw style (size, weight, alignment).
     * @param typeface optional pre-resolved typeface — pass to skip registry lookup on hot path.
     * @param cache optional cache of rendered bitmaps.
     */
    fun render(
        context: Context?,
        text: String,
        maxWidthPx: Int,
        style: TextStyle,
        typeface: Typeface? = null,
        cache: BitmapGlyphCache? = null,
    ): Bitmap {
        // CRLF is replaced before lone CR so that "\r\n" becomes one newline, not two.
        val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
        val tf = typeface ?: TypefaceRegistry.forText(context, normalized, style.bold)
        if (cache != null) {
            // The typeface enters the key by identity, so hits need the same Typeface instance;
            // equal but separate instances never share an entry.
            val key = BitmapGlyphCache.Key(
                text = normalized,
                typefaceHash = System.identityHashCode(tf),
                fontSizePx = style.fontSizePx,
                bold = style.bold,
                underline = style.underline,
                inverse = style.inverse,
                align = style.align,
                maxWidthPx = maxWidthPx,
                lineSpacingMult = style.lineSpacingMult,
            )
            cache.get(key)?.let { return it }
            val out = renderUncached(tf, normalized, maxWidthPx, style)
            cache.put(key, out)
            return out
        }
        return renderUncached(tf, normalized, maxWidthPx, style)
    }

    private fun renderUncached(
        tf: Typeface,
        normalized: String,
        maxWidthPx: Int,
        style: TextStyle,
    ): Bitmap {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = tf
            textSize = style.fontSizePx
            // Inverse draws white text here on the black fill set below.
            color = if (style.inverse) Color.WHITE else Color.BLACK
            isUnderlineText = style.underline
            letterSpacing = style.letterSpacing
        }

        // Padding is taken from both sides, with an 8 px floor: 384 dots with 2 px padding leaves
        // 380 px for text.
        val contentWidth = (maxWidthPx - style.horizontalPaddingPx * 2).coerceAtLeast(8)
        // Any other align value, including an unknown one, falls back to left. "right" maps to
        // ALIGN_OPPOSITE.
        val alignment = when (style.align.lowercase()) {
            "center" -> Layout.Alignment.ALIGN_CENTER
            "right" -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }

        val staticLayout = buildLayout(normalized, paint, contentWidth, alignment, style.lineSpacingMult)
        // The height floor keeps empty or very short layouts printable: 22 px text gives at least
        // 26 rows.
        val height = (staticLayout.height + style.verticalPaddingPx * 2)
            .coerceAtLeast((style.fontSizePx.toInt() + 4))

        // The bitmap always spans the full maxWidthPx. Padding comes from the translate below, not
        // from a narrower bitmap.
        val bmp = Bitmap.createBitmap(maxWidthPx, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(if (style.inverse) Color.BLACK else Color.WHITE)
        // Save/restore scopes the padding offset to the layout draw.
        canvas.save()
        canvas.translate(style.horizontalPaddingPx.toFloat(), style.verticalPaddingPx.toFloat())
        staticLayout.draw(canvas)
        canvas.restore()
        return bmp
    }

    data class TextStyle(
        val fontSizePx: Float,
        val bold: Boolean = false,
        val underline: Boolean = false,
        val inverse: Boolean = false,
        val align: String = "left",
        val letterSpacing: Float = 0f,
        val lineSpacingMult: Float = 1.05f,
        val horizontalPaddingPx: Int = 2,
        val verticalPaddingPx: Int = 2,
    )

    /**
     * Wrap [text] to fit [maxWidthPx] using the [TypefaceRegistry]-selected typeface.
     * Returns one string per visual line. Length is unbounded.
     */
    fun wrapByPixels(
        context: Context?,
        text: String,
        maxWidthPx: Int,
        fontSizePx: Float,
        bold: Boolean = false,
    ): List<String> {
        /**
         * All whitespace, newlines included, collapses to single spaces, so explicit line breaks
         * are lost. Blank input yields one empty line.
         */
        val normalized = text.replace(Regex("\\s+"), " ").trim()
        if (normalized.isEmpty()) return listOf("")
        val tf = TypefaceRegistry.forText(context, normalized, bold)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = tf
            textSize = fontSizePx
        }
        val words = normalized.split(' ')
        val out = mutableListOf<String>()
        var current = ""
        for (word in words) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            val w = paint.measureText(candidate)
            if (w <= maxWidthPx) {
                current = candidate
                continue
            }
            if (current.isNotEmpty()) out += current
            // A word that fits alone starts a new line. Only words wider than the whole line are
            // split.
            if (paint.measureText(word) <= maxWidthPx) {
                current = word
                continue
            }
            // Hard break long word char-by-char, measuring with the slice for accuracy.
            var rest = word
            while (rest.isNotEmpty()) {
                var cut = rest.length
                // cut never drops below 1, so each pass emits at least one character even when
                // that character is wider than maxWidthPx. This keeps the loop finite.
                while (cut > 1) {
                    if (paint.measureText(rest.substring(0, cut)) <= maxWidthPx) break
                    cut -= 1
                }
                out += rest.substring(0, cut)
                rest = rest.substring(cut)
            }
            // The last fragment of a split word is already emitted, so the next word starts a
            // fresh line.
            current = ""
        }
        if (current.isNotEmpty()) out += current
        return if (out.isEmpty()) listOf("") else out
    }

    /**
     * Include-pad adds the font's extra top and bottom space, so tall marks are not clipped at the
     * bitmap edges.
     */
    private fun buildLayout(
        text: String,
        paint: TextPaint,
        width: Int,
        alignment: Layout.Alignment,
        spacingMult: Float,
    ): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(alignment)
            .setLineSpacing(0f, spacingMult)
            .setIncludePad(true)
            .build()
}
