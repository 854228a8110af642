/*
 * Holds the size, emphasis, alignment and line-limit settings for one run of receipt text.
 */
package com.cymeto.native_.printer.layout

data class TextStyleSpec(
    val sizeSp: Float = 22f,
    val isBold: Boolean = false,
    val underline: Boolean = false,
    val inverse: Boolean = false,
    val align: LayoutAlign = LayoutAlign.LEFT,
    val maxLines: Int = 0,
)
