package com.cymeto.native_.printer.unicode

/**
 * THRESHOLD uses a fixed cutoff; the others diffuse quantization error.
 */
enum class DitherMode {
    AUTO,
    THRESHOLD,
    FLOYD_STEINBERG,
    ATKINSON,
}
