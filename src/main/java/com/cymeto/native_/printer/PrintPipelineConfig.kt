/*
 * Holds the process-wide render mode and derives from it whether the Unicode pipeline and full
 * receipt layout may run. Choosing legacy mode also turns off ReceiptLayoutRuntime, and choosing
 * another mode later does not turn it back on.
 */
package com.cymeto.native_.printer

import com.cymeto.native_.printer.layout.ReceiptLayoutRuntime

object PrintPipelineConfig {
    /**
     * Volatile so a mode set on one thread is seen by printing threads.
     */
    @Volatile
    var renderMode: PrintRenderMode = PrintRenderMode.AUTO

    fun setMode(mode: PrintRenderMode) {
        renderMode = mode
        if (mode == PrintRenderMode.LEGACY_ASCII_ONLY) {
            ReceiptLayoutRuntime.enabled = false
        }
    }

    /**
     * Ignores case and surrounding spaces; null or unknown text falls back to AUTO.
     */
    fun parse(raw: String?): PrintRenderMode =
        when (raw?.trim()?.uppercase()) {
            "UNICODE_BITMAP", "BITMAP_ONLY", "BITMAP" -> PrintRenderMode.UNICODE_BITMAP
            "AUTO", "AUTO_BITMAP_FOR_UNICODE" -> PrintRenderMode.AUTO
            "LEGACY_ASCII_ONLY", "LEGACY", "TEXT_ONLY", "ASCII" -> PrintRenderMode.LEGACY_ASCII_ONLY
            else -> PrintRenderMode.AUTO
        }

    fun unicodePipelineEnabled(): Boolean =
        renderMode == PrintRenderMode.UNICODE_BITMAP || renderMode == PrintRenderMode.AUTO

    fun allowsFullReceiptLayout(): Boolean =
        renderMode != PrintRenderMode.LEGACY_ASCII_ONLY && ReceiptLayoutRuntime.enabled
}
