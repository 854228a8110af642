/*
 * Checks WordWrap.wrapMeasured with a measure of 10 px per character, so the default 100 px line
 * holds ten characters, and checks the script-based line height multiplier.
 */
package com.cymeto.native_.printer.layout

import org.junit.Assert.assertEquals
import org.junit.Test

class WordWrapTest {
    private fun wrap(text: String, maxWidth: Int = 100, maxLines: Int = 0) =
        WordWrap.wrapMeasured(text, maxWidth, { it.length * 10f }, maxLines = maxLines)

    @Test
    fun wrapsAtWordsAndParagraphs() {
        // Space runs collapse, the ends are trimmed, CRLF, CR and LF each end a paragraph, and an
        // empty paragraph stays as an empty line.
        val lines = wrap("  aaa   bbb ccc\r\n\r\ndd\ree  ")
        assertEquals(listOf("aaa bbb", "ccc", "", "dd", "ee"), lines.map { it.text })
        assertEquals(70f, lines[0].widthPx)
        assertEquals(listOf("aaa bbb", "ccc"), wrap("aaa bbb ccc\ndd\nee", maxLines = 2).map { it.text })
        assertEquals(listOf(""), wrap(" \r\n ").map { it.text })
        assertEquals(1.2f, WordWrap.lineHeightMultiplier("Tea"))
        assertEquals(1.35f, WordWrap.lineHeightMultiplier("चाय"))
    }

    @Test
    fun splitsWordsWiderThanTheLine() {
        // The 21-letter word is cut into ten-character pieces, with the remainder on its own line.
        assertEquals(
            listOf("xy", "abcdefghij", "klmnopqrst", "uvw", "z"),
            wrap("xy abcdefghijklmnopqrstuvw z").map { it.text },
        )
        // Widths below 8 px count as 8, and each piece still takes at least one character.
        assertEquals(listOf("a", "b"), wrap("ab", maxWidth = 0).map { it.text })
    }
}
