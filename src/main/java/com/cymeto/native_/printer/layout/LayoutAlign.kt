/*
 * Three horizontal alignment values for placing content within a line.
 */
package com.cymeto.native_.printer.layout

enum class LayoutAlign {
    LEFT,
    CENTER,
    RIGHT,
}
