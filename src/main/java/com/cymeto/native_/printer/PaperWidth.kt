/*
 * Maps a raw paper width setting to 32 or 42 characters per line.
 */
package com.cymeto.native_.printer

fun normalizePaperWidthChars(raw: Int): Int =
    when {
        raw <= 0 -> 32
        raw == 48 || raw == 80 || raw == 42 -> 42
        raw == 58 -> 32
        raw == 32 -> 32
        raw in 1..36 -> 32
        else -> 42
    }
