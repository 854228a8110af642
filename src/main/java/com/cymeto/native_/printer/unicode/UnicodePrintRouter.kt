/*
 * Decides for each line whether the text goes through the caller's ASCII callback or is turned
 * into raster bytes that are appended straight to the engine. Empty text, a runtime in TEXT_ONLY
 * mode, or a renderer that declines bitmap mode all take the ASCII path. Otherwise the rendered
 * bytes are written, followed by a line feed.
 */
package com.cymeto.native_.printer.unicode

import com.cymeto.native_.printer.EscPosEngine

/**
 * Routes a line either to the ASCII path or to bitmap rendering.
 */
object UnicodePrintRouter {

    fun appendLine(
        engine: EscPosEngine,
        content: String,
        maxChars: Int,
        align: String,
        bold: Boolean,
        reverse: Boolean,
        doubleHeight: Boolean,
        appendAscii: (String) -> Unit
    ) {
        if (content.isEmpty()) {
            appendAscii("")
            return
        }
        if (!UnicodePrintRuntime.isEnabled()) {
            appendAscii(content)
            return
        }
        val renderer = UnicodePrintRuntime.rendererFor(maxChars)
        if (!renderer.decideBitmap(content)) {
            appendAscii(content)
            return
        }
        val bytes = renderer.renderTextLine(
            content,
            align,
            bold = bold,
            underline = false,
            inverse = reverse,
            doubleSize = doubleHeight
        )
        // If rendering returns null or no bytes, the line falls back to ASCII only when the config
        // allows it; otherwise nothing is written for it.
        if (bytes != null && bytes.isNotEmpty()) {
            engine.appendRawBytes(bytes)
            // A line feed follows the raster bytes to end the line.
            engine.appendRawBytes(EscPosEngine.LINE_FEED)
        } else if (UnicodePrintRuntime.config.fallbackToAsciiOnError) {
            appendAscii(content)
        }
    }
}
