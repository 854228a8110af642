/*
 * Lists the render modes that PrintPipelineConfig selects from and parses.
 */
package com.cymeto.native_.printer

enum class PrintRenderMode {
    LEGACY_ASCII_ONLY,
    UNICODE_BITMAP,
    AUTO,
}
