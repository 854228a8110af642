/*
 * Turns a printer name or model string into capabilities by matching known hints as substrings of
 * the lowercased name and taking that hint's preset. Paper width and image width always come from
 * the character count. Null names, blank names and names that match no hint get the plain
 * paper-width defaults.
 */
package com.cymeto.native_.printer.unicode

/**
 * Printer capability overrides by detected model name / de-facto standard.
 */
object PrinterProfiles {
    private val GENERIC = PrinterCapabilities(
        supportsRasterImage = true,
        supportsNvLogo = false,
        supportsUnicode = false,
    )

    private val UNICODE_CAPABLE = PrinterCapabilities(
        supportsUnicode = true,
        supportsRasterImage = true,
        supportsNvLogo = false,
    )

    private val BY_HINT: Map<String, PrinterCapabilities> = mapOf(
        "epson" to UNICODE_CAPABLE.copy(supportsNvLogo = true, supportsCashDrawer = true),
        "tm-" to UNICODE_CAPABLE.copy(supportsNvLogo = true),
        "star" to UNICODE_CAPABLE.copy(supportsNvLogo = true),
        "sunmi" to UNICODE_CAPABLE.copy(supportsUnicode = true),
        "sewoo" to GENERIC,
        "rongta" to GENERIC,
        "xprinter" to GENERIC,
        "xp-" to GENERIC,
        "tvs" to GENERIC,
        "gobbler" to GENERIC,
        "mht" to GENERIC,
        "milestone" to GENERIC,
        "brightek" to GENERIC,
        "hprt" to GENERIC,
        "pos80" to GENERIC,
        "pos-80" to GENERIC,
        "pos58" to GENERIC,
    )

    fun resolve(printerNameOrModel: String?, paperWidthChars: Int = 42): PrinterCapabilities {
        val base = PrinterCapabilities.forPaperChars(paperWidthChars)
        val key = (printerNameOrModel ?: "").lowercase()
        if (key.isBlank()) return base
        // mapOf keeps insertion order, so the first hint found wins; "Epson TM-T82" matches
        // "epson" before "tm-" and so gets the cash-drawer flag.
        for ((hint, caps) in BY_HINT) {
            if (key.contains(hint)) {
                // Only the two width fields come from base; every other flag comes from the
                // matched preset.
                return caps.copy(
                    maxImageWidth = base.maxImageWidth,
                    paperWidthMm = base.paperWidthMm,
                )
            }
        }
        return base
    }
}
