/*
 * Holds one wrapped line's text with its measured width, height and baseline.
 */
package com.cymeto.native_.printer.layout

data class WrappedLine(
    val text: String,
    val widthPx: Float,
    val heightPx: Float,
    val baseline: Float,
)
