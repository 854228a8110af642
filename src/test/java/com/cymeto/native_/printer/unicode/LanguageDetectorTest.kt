/*
 * Runs a table of sample strings through LanguageDetector: detect must give the listed
 * LanguageType, and needsBitmap must be true for every type except ASCII and LATIN.
 */
package com.cymeto.native_.printer.unicode

import org.junit.Assert.assertEquals
import org.junit.Test

class LanguageDetectorTest {
    @Test
    fun detectsScriptsAndWhatNeedsBitmap() {
        // Tab, CR and LF still count as ASCII; Devanagari with a space and "-" stays DEVANAGARI
        // but becomes MIXED with a digit or a Latin letter, and an emoji alone is UNKNOWN.
        val cases = linkedMapOf(
            "" to LanguageType.ASCII,
            "Paneer 2 x\t-\r\n" to LanguageType.ASCII,
            "Café ×2" to LanguageType.LATIN,
            "पनीर -" to LanguageType.DEVANAGARI,
            "পনির" to LanguageType.BENGALI,
            "ਪਨੀਰ" to LanguageType.PUNJABI,
            "પનીર" to LanguageType.GUJARATI,
            "ପନିର" to LanguageType.ODIA,
            "பனீர்" to LanguageType.TAMIL,
            "పనీర్" to LanguageType.TELUGU,
            "ಪನೀರ್" to LanguageType.KANNADA,
            "പനീർ" to LanguageType.MALAYALAM,
            "पनीर 2" to LanguageType.MIXED,
            "पनीर é" to LanguageType.MIXED,
            "पनीर பனீர்" to LanguageType.MIXED,
            "😀" to LanguageType.UNKNOWN,
            "😀 a" to LanguageType.MIXED,
        )
        for ((text, type) in cases) {
            assertEquals(text, type, LanguageDetector.detect(text))
            val plain = type == LanguageType.ASCII || type == LanguageType.LATIN
            assertEquals(text, !plain, LanguageDetector.needsBitmap(text))
        }
    }
}
