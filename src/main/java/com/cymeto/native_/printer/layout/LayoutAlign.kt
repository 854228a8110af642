package com.cymeto.native_.printer.layout

/**
 * Horizontal alignment choices; LEFT, CENTER and RIGHT are the only values.
 */
internal enum class LayoutAlign {
    LEFT,
    CENTER,
    RIGHT,
}
