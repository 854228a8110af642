/*
 * Chooses between plain ESC/POS text output and a rendered Unicode bitmap, based on the configured
 * render mode and on whether LanguageDetector says the text needs a bitmap.
 */
package com.cymeto.native_.printer

import com.cymeto.native_.printer.unicode.LanguageDetector

object RendererSelector {
    enum class Pipeline {
        LEGACY_ESCPOS,
        UNICODE_BITMAP
    }

    fun selectForText(text: String): Pipeline {
        return when (PrintPipelineConfig.renderMode) {
            PrintRenderMode.LEGACY_ASCII_ONLY -> Pipeline.LEGACY_ESCPOS
            // In this mode empty text stays on the legacy path without consulting the detector,
            // while AUTO below passes it through.
            PrintRenderMode.UNICODE_BITMAP -> if (text.isNotEmpty() && LanguageDetector.needsBitmap(text)) {
                Pipeline.UNICODE_BITMAP
            } else {
                Pipeline.LEGACY_ESCPOS
            }
            PrintRenderMode.AUTO -> if (LanguageDetector.needsBitmap(text)) {
                Pipeline.UNICODE_BITMAP
            } else {
                Pipeline.LEGACY_ESCPOS
            }
        }
    }

    /**
     * Use bitmap pipeline only when any text block requires it.
     */
    fun selectForReceipt(texts: Iterable<String>): Pipeline {
        if (PrintPipelineConfig.renderMode == PrintRenderMode.LEGACY_ASCII_ONLY) return Pipeline.LEGACY_ESCPOS
        // UNICODE_BITMAP and AUTO behave alike here; an empty iterable yields LEGACY_ESCPOS.
        val anyNeedsBitmap = texts.any { LanguageDetector.needsBitmap(it) }
        return if (anyNeedsBitmap) Pipeline.UNICODE_BITMAP else Pipeline.LEGACY_ESCPOS
    }
}
