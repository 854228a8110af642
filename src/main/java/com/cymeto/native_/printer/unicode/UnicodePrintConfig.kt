package com.cymeto.native_.printer.unicode

/** Global settings for multilingual printing. */
data class UnicodePrintConfig(
    val renderMode: RenderMode = RenderMode.AUTO,
    val ditherMode: DitherMode = DitherMode.AUTO,
    val enableCache: Boolean = true,
    val cacheMaxEntries: Int = 128,
    val fallbackToAsciiOnError: Boolean = true,
    /** Optional printer name hint for [PrinterProfiles.resolve]. */
    val printerNameHint: String? = null
) {
    /**
     * Shared all-defaults instance. UnicodePrintRuntime starts from it and sizes its first cache
     * from its cacheMaxEntries of 128.
     */
    companion object {
        val DEFAULT = UnicodePrintConfig()
    }
}
