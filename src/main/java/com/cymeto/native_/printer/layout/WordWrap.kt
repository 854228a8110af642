/*
 * Breaks text into lines that fit a pixel width for a printed layout. wrap reads the paint's font
 * metrics and passes measuring lambdas to wrapMeasured, which splits the text into paragraphs on
 * newlines. wrapParagraph then packs words greedily, and hardSplitWord breaks any single word
 * wider than the limit. Every result line carries its own measured width, height and baseline, and
 * the function returns at least one line, even for empty input.
 */
package com.cymeto.native_.printer.layout

import android.text.TextPaint
import com.cymeto.native_.printer.unicode.LanguageDetector
import com.cymeto.native_.printer.unicode.LanguageType
import kotlin.math.ceil

/**
 * Width-based wrapping (word boundaries + hard split for oversize words).
 */
object WordWrap {

    fun wrap(
        text: String,
        paint: TextPaint,
        maxWidthPx: Int,
        maxLines: Int = 0,
    ): List<WrappedLine> {
        // Line height is ceil((descent - ascent) * multiplier) and never less than textSize, and
        // the baseline is -ascent. For example, ascent -19 and descent 5 with ASCII text give
        // ceil(24 * 1.2) = 29.
        val fm = paint.fontMetrics
        return wrapMeasured(
            text = text,
            maxWidthPx = maxWidthPx,
            measureText = { s -> paint.measureText(s) },
            lineHeightPx = { s ->
                ceil((fm.descent - fm.ascent) * lineHeightMultiplier(s))
                    .coerceAtLeast(paint.textSize)
            },
            baselinePx = { -fm.ascent },
            maxLines = maxLines,
        )
    }

    /**
     * Measurement is passed in as functions, so wrapping does not depend on a paint.
     */
    fun wrapMeasured(
        text: String,
        maxWidthPx: Int,
        measureText: (String) -> Float,
        lineHeightPx: (String) -> Float = { 24f },
        baselinePx: (String) -> Float = { 18f },
        maxLines: Int = 0,
    ): List<WrappedLine> {
        // CRLF and lone CR become \n before splitting, and trim drops leading and trailing blank
        // lines.
        val clean = text.replace("\r\n", "\n").replace('\r', '\n').trim()
        if (clean.isEmpty()) {
            return listOf(WrappedLine("", 0f, lineHeightPx(""), baselinePx("")))
        }

        val out = ArrayList<WrappedLine>()
        for (paragraph in clean.split('\n')) {
            out.addAll(
                wrapParagraph(
                    paragraph = paragraph.trim(),
                    maxWidthPx = maxWidthPx,
                    measureText = measureText,
                    lineHeightPx = lineHeightPx,
                    baselinePx = baselinePx,
                ),
            )
            // The stop happens only between paragraphs, so the last paragraph can overshoot. With
            // maxLines 3, paragraphs of 2 and 4 lines give 6, and take cuts that to 3.
            if (maxLines > 0 && out.size >= maxLines) break
        }

        if (maxLines > 0 && out.size > maxLines) {
            return out.take(maxLines)
        }
        return if (out.isEmpty()) {
            listOf(WrappedLine("", 0f, lineHeightPx(""), baselinePx("")))
        } else {
            out
        }
    }

    private fun wrapParagraph(
        paragraph: String,
        maxWidthPx: Int,
        measureText: (String) -> Float,
        lineHeightPx: (String) -> Float,
        baselinePx: (String) -> Float,
    ): List<WrappedLine> {
        // Empty paragraphs from consecutive newlines stay as empty lines, which keeps the vertical
        // gaps.
        if (paragraph.isEmpty()) {
            return listOf(WrappedLine("", 0f, lineHeightPx(""), baselinePx("")))
        }
        val maxW = maxWidthPx.coerceAtLeast(8).toFloat()
        val words = paragraph.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) {
            return listOf(WrappedLine("", 0f, lineHeightPx(""), baselinePx("")))
        }

        val lines = ArrayList<WrappedLine>()
        var current = StringBuilder()
        var currentWidth = 0f

        // A flushed line is measured again from its joined text rather than from currentWidth.
        fun flush() {
            if (current.isEmpty()) return
            val t = current.toString()
            lines.add(WrappedLine(t, measureText(t), lineHeightPx(t), baselinePx(t)))
            current = StringBuilder()
            currentWidth = 0f
        }

        for (word in words) {
            val wordW = measureText(word)
            // An oversize word ends the current line. Its pieces each take their own line, and the
            // next word starts a fresh one.
            if (wordW > maxW) {
                flush()
                lines.addAll(
                    hardSplitWord(word, maxW, measureText, lineHeightPx, baselinePx),
                )
                continue
            }

            if (current.isEmpty()) {
                current.append(word)
                currentWidth = wordW
                continue
            }

            val spaceW = measureText(" ")
            // For example, current 100, space 5 and word 40 give 145. With maxW 140 that does not
            // fit, so the line is flushed.
            val nextW = currentWidth + spaceW + wordW
            if (nextW <= maxW) {
                current.append(' ').append(word)
                currentWidth = nextW
            } else {
                flush()
                current.append(word)
                currentWidth = wordW
            }
        }
        flush()
        return lines
    }

    private fun hardSplitWord(
        word: String,
        maxW: Float,
        measureText: (String) -> Float,
        lineHeightPx: (String) -> Float,
        baselinePx: (String) -> Float,
    ): List<WrappedLine> {
        val out = ArrayList<WrappedLine>()
        var i = 0
        // Binary search finds the longest prefix starting at i whose measured width fits maxW.
        while (i < word.length) {
            var lo = i + 1
            var hi = word.length
            var best = lo
            while (lo <= hi) {
                val mid = (lo + hi) / 2
                val chunk = word.substring(i, mid)
                if (measureText(chunk) <= maxW) {
                    best = mid
                    lo = mid + 1
                } else {
                    hi = mid - 1
                }
            }
            // If even one character is too wide, it is emitted alone so that i always advances.
            if (best <= i) best = i + 1
            val chunk = word.substring(i, best)
            out.add(
                WrappedLine(
                    text = chunk,
                    widthPx = measureText(chunk),
                    heightPx = lineHeightPx(chunk),
                    baseline = baselinePx(chunk),
                ),
            )
            i = best
        }
        return out
    }

    /** Extra leading for text that is not plain ASCII / Latin. */
    fun lineHeightMultiplier(text: String): Float =
        when (LanguageDetector.detect(text)) {
            LanguageType.ASCII, LanguageType.LATIN -> 1.2f
            else -> 1.35f
        }
}
