/*
 * Classifies a string by script, walking it one code point at a time, and needsBitmap treats any
 * result other than ASCII or LATIN as needing a bitmap. Each code point sets flags for an ASCII
 * letter or digit, Latin-1 or Latin Extended text, one of nine Indic blocks found by scriptOf, or
 * any other code point above 126, kept as UNKNOWN. The flags then resolve to a single type, with
 * MIXED when an Indic script or UNKNOWN sits beside other text.
 */
package com.cymeto.native_.printer.unicode

internal object LanguageDetector {

    /** Anything other than plain ASCII or Latin text has to be rendered as a bitmap. */
    fun needsBitmap(text: String): Boolean {
        val t = detect(text)
        return t != LanguageType.ASCII && t != LanguageType.LATIN
    }

    fun isAsciiOnly(text: String): Boolean = detect(text) == LanguageType.ASCII

    fun detect(text: String): LanguageType {
        // Empty input is ASCII, so needsBitmap returns false for "".
        if (text.isEmpty()) return LanguageType.ASCII
        var hasAsciiWord = false
        var hasLatin = false
        var hasOther = false
        val otherScripts = LinkedHashSet<LanguageType>()

        var i = 0
        while (i < text.length) {
            // Reads whole code points, so a surrogate pair counts once and advances i by two.
            val cp = Character.codePointAt(text, i)
            i += Character.charCount(cp)
            when {
                cp == '\n'.code || cp == '\r'.code || cp == '\t'.code -> { /* neutral */ }
                // Spaces and punctuation set no flag; only letters and digits count as an ASCII
                // word, which later turns a pure Indic result into MIXED.
                cp in 0x20..0x7E -> if (cp.toChar().isLetterOrDigit()) hasAsciiWord = true
                cp in 0x00A0..0x024F || cp in 0x1E00..0x1EFF -> hasLatin = true
                else -> {
                    val s = scriptOf(cp)
                    if (s != null) {
                        hasOther = true
                        otherScripts.add(s)
                    } else if (cp > 126) {
                        // Control characters below 0x20 other than tab and newlines never reach
                        // this branch's UNKNOWN case and are ignored.
                        hasOther = true
                        otherScripts.add(LanguageType.UNKNOWN)
                    }
                }
            }
        }
        return when {
            !hasOther && !hasLatin -> LanguageType.ASCII
            !hasOther && hasLatin -> LanguageType.LATIN
            else -> {
                val indic = otherScripts.filter {
                    it != LanguageType.UNKNOWN && it != LanguageType.ASCII && it != LanguageType.LATIN
                }
                when {
                    indic.size > 1 -> LanguageType.MIXED
                    // For example "नमस्ते 5" is MIXED because of the digit, while "नमस्ते!" stays
                    // DEVANAGARI.
                    indic.size == 1 && (hasAsciiWord || hasLatin || otherScripts.contains(LanguageType.UNKNOWN)) ->
                        LanguageType.MIXED
                    indic.size == 1 -> indic.first()
                    // For example an emoji beside "ok" is MIXED, and an emoji alone is UNKNOWN.
                    otherScripts.contains(LanguageType.UNKNOWN) && (hasAsciiWord || hasLatin) -> LanguageType.MIXED
                    otherScripts.contains(LanguageType.UNKNOWN) -> LanguageType.UNKNOWN
                    else -> LanguageType.MIXED
                }
            }
        }
    }

    /**
     * Devanagari also covers the 0xA8E0–0xA8FF block; null means no listed block matched.
     */
    private fun scriptOf(cp: Int): LanguageType? = when {
        cp in 0x0900..0x097F || cp in 0xA8E0..0xA8FF -> LanguageType.DEVANAGARI
        cp in 0x0A80..0x0AFF -> LanguageType.GUJARATI
        cp in 0x0B80..0x0BFF -> LanguageType.TAMIL
        cp in 0x0C00..0x0C7F -> LanguageType.TELUGU
        cp in 0x0C80..0x0CFF -> LanguageType.KANNADA
        cp in 0x0D00..0x0D7F -> LanguageType.MALAYALAM
        cp in 0x0A00..0x0A7F -> LanguageType.PUNJABI
        cp in 0x0980..0x09FF -> LanguageType.BENGALI
        cp in 0x0B00..0x0B7F -> LanguageType.ODIA
        else -> null
    }
}
