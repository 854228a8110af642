/*
 * A sealed hierarchy of immutable node types that describe a printed layout as a tree. Each node
 * holds its content plus style or size settings, and Group nests other nodes. Every node also
 * carries a measured width and height that only code in this module can set.
 */
package com.cymeto.native_.printer.layout

import android.graphics.Bitmap

/**
 * Print layout tree.
 */
sealed class LayoutNode {
    /**
     * Measurements start at 0 and are declared in the sealed body, not in any constructor. So
     * data-class equals, hashCode, toString and copy ignore them, and a copied node starts
     * unmeasured.
     */
    var measuredWidth: Int = 0
        internal set
    var measuredHeight: Int = 0
        internal set

    data class Header(
        val title: String,
        val subtitleLines: List<String> = emptyList(),
        val titleStyle: TextStyleSpec = TextStyleSpec(26f, true, false, false, LayoutAlign.CENTER, 2),
        val subtitleStyle: TextStyleSpec = TextStyleSpec(sizeSp = 18f, align = LayoutAlign.CENTER),
    ) : LayoutNode()

    data class Divider(
        val char: Char = '-',
        val style: TextStyleSpec = TextStyleSpec(sizeSp = 18f),
    ) : LayoutNode()

    data class TextBlock(
        val text: String,
        val style: TextStyleSpec = TextStyleSpec(),
    ) : LayoutNode()

    data class CenterBlock(
        val text: String,
        val style: TextStyleSpec = TextStyleSpec(align = LayoutAlign.CENTER),
    ) : LayoutNode()

    data class LeftBlock(
        val text: String,
        val style: TextStyleSpec = TextStyleSpec(align = LayoutAlign.LEFT),
    ) : LayoutNode()

    data class RightBlock(
        val text: String,
        val style: TextStyleSpec = TextStyleSpec(align = LayoutAlign.RIGHT),
    ) : LayoutNode()

    data class TwoColumnRow(
        val left: String,
        val right: String,
        val style: TextStyleSpec = TextStyleSpec(sizeSp = 20f),
        val leftWeight: Float = 0.62f,
    ) : LayoutNode()

    /**
     * Each row is a list of cell strings laid against the columns list. A null header means no
     * header row is given. Header cells get headerStyle, while body cells get cellStyle.
     */
    data class Table(
        val columns: List<Column>,
        val rows: List<List<String>>,
        val header: List<String>? = null,
        val cellStyle: TextStyleSpec = TextStyleSpec(sizeSp = 20f),
        val headerStyle: TextStyleSpec = TextStyleSpec(sizeSp = 20f, isBold = true),
        val rowGapPx: Int = 2,
    ) : LayoutNode() {
        data class Column(
            val weight: Float,
            val align: LayoutAlign = LayoutAlign.LEFT,
            val paddingStartPx: Int = 2,
            val paddingEndPx: Int = 2,
        )
    }

    /**
     * A single row of cells that reuses Table.Column for weights, alignment and padding, without
     * the table's header or row gap.
     */
    data class Columns(
        val columns: List<Table.Column>,
        val cells: List<String>,
        val style: TextStyleSpec = TextStyleSpec(sizeSp = 20f),
    ) : LayoutNode()

    data class Spacing(val heightPx: Int) : LayoutNode()

    data class Image(
        val bitmap: Bitmap,
        val align: LayoutAlign = LayoutAlign.CENTER,
        val maxWidthFraction: Float = 1f,
    ) : LayoutNode()

    data class QrPlaceholder(
        val data: String,
        val modulePx: Int = 6,
        val label: String? = null,
    ) : LayoutNode()

    data class BarcodePlaceholder(
        val data: String,
        val heightPx: Int = 64,
    ) : LayoutNode()

    data class Footer(
        val lines: List<String>,
        val style: TextStyleSpec = TextStyleSpec(sizeSp = 18f, align = LayoutAlign.CENTER),
    ) : LayoutNode()

    data class Paragraph(
        val text: String,
        val style: TextStyleSpec = TextStyleSpec(),
    ) : LayoutNode()

    /**
     * Children are kept in list order, which is what makes the layout a tree rather than a flat
     * list.
     */
    data class Group(val children: List<LayoutNode>) : LayoutNode()
}
