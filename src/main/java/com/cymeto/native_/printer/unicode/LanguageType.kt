/*
 * Script classes that LanguageDetector.detect assigns to a string.
 */
package com.cymeto.native_.printer.unicode

enum class LanguageType {
    ASCII, LATIN,
    DEVANAGARI,
    GUJARATI,
    TAMIL,
    TELUGU,
    KANNADA,
    MALAYALAM,
    PUNJABI,
    BENGALI,
    ODIA,
    MIXED,
    UNKNOWN,
}
