/*
 * Maps a receipt width, given in characters or millimetres, onto one of the supported paper widths
 * together with its printable dot width.
 */
package com.cymeto.native_.printer.layout

internal data class PaperSpec(
    val paperWidthMm: Int,
    val printableWidthDots: Int,
    val dpi: Int = 203,
) {
    companion object {
        fun fromChars(paperWidthChars: Int): PaperSpec {
            // Up to 36 chars gives 58 mm, 37–40 gives 72 mm, and wider gives 80 mm, so this path
            // never yields 76. For example, 42 chars becomes 80 mm and 576 dots.
            val mm = when {
                paperWidthChars <= 32 -> 58
                paperWidthChars <= 36 -> 58
                paperWidthChars in 37..40 -> 72
                else -> 80
            }
            return fromMm(mm)
        }

        fun fromMm(paperWidthMm: Int): PaperSpec {
            val mm = when {
                paperWidthMm <= 58 -> 58
                paperWidthMm <= 72 -> 72
                paperWidthMm <= 76 -> 76
                else -> 80
            }
            // 76 mm shares the 512-dot width of 72 mm.
            val dots = when (mm) {
                58 -> 384
                72, 76 -> 512
                else -> 576
            }
            return PaperSpec(mm, dots)
        }
    }
}
