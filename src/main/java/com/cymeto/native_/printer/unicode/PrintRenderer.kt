/*
 * Per-line rendering for the Unicode print path. renderTextLine runs its stages in a fixed order:
 * draw the text at the printer's printable width, convert it to monochrome with the configured
 * dither, free the source bitmap, encode the raster, then log size and timing. Any exception along
 * the way yields null instead of bytes.
 */
package com.cymeto.native_.printer.unicode

import android.content.Context

/**
 * Decides per line between the text path and bitmap rendering, and renders bitmap lines to
 * ESC/POS raster bytes (`GS v 0`).
 */
class PrintRenderer(
    private val context: Context?,
    private val profile: PrinterCapabilities,
    private val config: UnicodePrintConfig,
    private val cache: BitmapGlyphCache?,
) {

    fun decideBitmap(text: String): Boolean = when (config.renderMode) {
        RenderMode.TEXT_ONLY -> false
        RenderMode.BITMAP_ONLY -> true
        RenderMode.AUTO -> LanguageDetector.needsBitmap(text)
        // When the printer profile lacks Unicode support, any non-ASCII text goes to bitmap even
        // if the detector would not ask for it.
        RenderMode.AUTO_BITMAP_FOR_UNICODE -> LanguageDetector.needsBitmap(text) ||
            (!profile.supportsUnicode && !LanguageDetector.isAsciiOnly(text))
    }

    fun renderTextLine(
        text: String,
        align: String,
        bold: Boolean,
        underline: Boolean,
        inverse: Boolean,
        doubleSize: Boolean,
    ): ByteArray? {
        return try {
            val t0 = System.nanoTime()
            // Double size only raises the font from 22 to 28 px; the width limit stays at the
            // printable dots either way.
            val bmp = UnicodeBitmapRenderer.render(
                context = context,
                text = text,
                maxWidthPx = profile.printableWidthDots(),
                style = UnicodeBitmapRenderer.TextStyle(
                    fontSizePx = if (doubleSize) 28f else 22f,
                    bold = bold,
                    underline = underline,
                    inverse = inverse,
                    align = align,
                ),
                cache = cache,
            )
            val mono = MonochromeConverter.convert(bmp, config.ditherMode)
            // The source bitmap is recycled only after conversion, because the monochrome image is
            // made from it.
            if (!bmp.isRecycled) bmp.recycle()
            val bytes = EscPosRasterEncoder.encodeGsV0(mono)
            RenderDiagnostics.log(
                language = LanguageDetector.detect(text),
                renderMode = config.renderMode,
                bitmapBytes = bytes.size,
                width = mono.width,
                height = mono.height,
                renderMs = (System.nanoTime() - t0) / 1_000_000.0,
                dither = mono.mode,
            )
            bytes
        } catch (e: Exception) {
            RenderDiagnostics.logError(e)
            // Null tells the caller that no raster was produced for this line.
            null
        }
    }
}
