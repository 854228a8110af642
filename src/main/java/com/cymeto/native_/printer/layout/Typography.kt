/*
 * Chooses a typeface from the detected script of the text and builds a TextPaint from a
 * TextStyleSpec. paintFor relies on typefaceFor, which sends ASCII and LATIN text to the Latin
 * face and all other text to a lookup keyed on the text itself. lineHeightPx turns the paint's
 * font metrics into a line height scaled by WordWrap.
 */
package com.cymeto.native_.printer.layout

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import com.cymeto.native_.printer.unicode.LanguageDetector
import com.cymeto.native_.printer.unicode.LanguageType
import com.cymeto.native_.printer.unicode.TypefaceRegistry

object Typography {

    /**
     * Only size, bold and underline reach the paint; align, inverse and maxLines are left for the
     * caller to apply.
     */
    fun paintFor(context: Context?, text: String, style: TextStyleSpec): TextPaint {
        val typeface = typefaceFor(context, text, style.isBold)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paint.typeface = typeface
        // sizeSp is assigned as a raw pixel size, with no density scaling.
        paint.textSize = style.sizeSp
        // Synthesize bold only when the chosen typeface has no real bold style
        paint.isFakeBoldText = style.isBold && typeface.style != Typeface.BOLD
        paint.isUnderlineText = style.underline
        return paint
    }

    fun typefaceFor(context: Context?, text: String, bold: Boolean): Typeface {
        val lang = LanguageDetector.detect(text)
        return when (lang) {
            LanguageType.ASCII,
            LanguageType.LATIN,
            -> TypefaceRegistry.forLatin(context, bold)
            else -> TypefaceRegistry.forText(context, text, bold)
        }
    }

    fun lineHeightPx(paint: TextPaint, text: String): Float {
        val fm = paint.fontMetrics
        // Ascent is negative, so with ascent -20 and descent 5 the base height is 25 px before the
        // multiplier is applied.
        val base = fm.descent - fm.ascent
        return base * WordWrap.lineHeightMultiplier(text)
    }
}
