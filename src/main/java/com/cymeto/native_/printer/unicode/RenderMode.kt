package com.cymeto.native_.printer.unicode

enum class RenderMode {
    AUTO,

    TEXT_ONLY,

    /** Force bitmap even for ASCII-only text. */
    BITMAP_ONLY,

    /** Bitmap for scripts when printer has no reliable Unicode font. */
    AUTO_BITMAP_FOR_UNICODE,
}
