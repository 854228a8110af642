/*
 * Logs one debug line per render, giving script, mode, dither, size, byte count and time, or a
 * warning on failure. It keeps the latest line for getLastSummary.
 */
package com.cymeto.native_.printer.unicode

import android.util.Log

object RenderDiagnostics {
    private const val TAG = "UnicodePrintDiag"

    /**
     * Volatile, so a write made on one thread is seen by readers on another.
     */
    @Volatile
    private var lastSummary: String = ""

    fun getLastSummary(): String = lastSummary

    fun log(
        language: LanguageType,
        renderMode: RenderMode,
        bitmapBytes: Int,
        width: Int,
        height: Int,
        renderMs: Double,
        dither: DitherMode,
    ) {
        val msg = buildString {
            append("lang=").append(language)
            append(" mode=").append(renderMode)
            append(" dither=").append(dither)
            append(" ").append(width).append("x").append(height)
            append(" bytes=").append(bitmapBytes)
            // Time is shown with one decimal place; for example, 12.345 becomes 12.3.
            append(" timeMs=").append(String.format("%.1f", renderMs))
        }
        lastSummary = msg
        Log.d(TAG, msg)
    }

    fun logError(e: Exception) {
        lastSummary = "error=${e.javaClass.simpleName}"
        Log.w(TAG, "render failed: ${e.message}")
    }
}
