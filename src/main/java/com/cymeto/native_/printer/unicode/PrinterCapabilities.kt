/*
 * Describes what an ESC/POS printer supports, defaulting to 80mm paper, 576 dots and 203 dpi, and
 * derives paper size and printable dot width.
 */
package com.cymeto.native_.printer.unicode

/**
 * Conservative capabilities for ESC/POS thermal printers (58mm / 80mm).
 */
data class PrinterCapabilities(
    val supportsAscii: Boolean = true,
    val supportsExtendedAscii: Boolean = true,
    val supportsUnicode: Boolean = false,
    val supportsRasterImage: Boolean = true,
    val supportsNvLogo: Boolean = false,
    val supportsQr: Boolean = true,
    val supportsBarcode: Boolean = true,
    val supportsCashDrawer: Boolean = false,
    val supportsCut: Boolean = true,
    val supportsBitmapText: Boolean = true,
    val maxImageWidth: Int = 576,
    val paperWidthMm: Int = 80,
    val printDensity: Int = 8,
    val memoryLimitBytes: Int = 256 * 1024,
    val dpi: Int = 203,
) {
    companion object {
        fun forPaperChars(paperWidthChars: Int): PrinterCapabilities {
            // 40 or more characters per line means 80mm paper and 576 dots; fewer, for example 32,
            // means 58mm and 384 dots.
            val mm = when {
                paperWidthChars >= 40 -> 80
                else -> 58
            }
            val width = when (mm) {
                80 -> 576
                else -> 384
            }
            return PrinterCapabilities(maxImageWidth = width, paperWidthMm = mm)
        }
    }

    /**
     * Maps millimetres to dots in bands, then clamps to maxImageWidth with a floor of 128; for
     * example, 80mm with maxImageWidth 300 gives 300.
     */
    fun printableWidthDots(): Int = when {
        paperWidthMm <= 58 -> 384
        paperWidthMm <= 72 -> 512
        paperWidthMm <= 76 -> 512
        else -> 576
    }.coerceAtMost(maxImageWidth).coerceAtLeast(128)
}
