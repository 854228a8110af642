/*
 * Supplies typefaces for receipt text. Each Indic script maps to its own asset font and Latin text
 * to a Noto Sans asset. Any load failure or missing context falls back to the system sans-serif.
 * Loaded and fallback faces are both cached per key in a concurrent map, so a failed load is not
 * retried until clear() is called. forText picks the face by detecting the script of the whole
 * string.
 */
package com.cymeto.native_.printer.unicode

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-script Noto TTF from assets/fonts/, with NotoSans for Latin text.
 */
object TypefaceRegistry {
    private const val TAG = "TypefaceRegistry"
    private val cache = ConcurrentHashMap<String, Typeface>()

    private const val LATIN_ASSET = "fonts/NotoSans-Regular.ttf"

    private val ASSET_BY_SCRIPT: Map<LanguageType, String> = mapOf(
        LanguageType.DEVANAGARI to "fonts/NotoSansDevanagari-Regular.ttf",
        LanguageType.GUJARATI to "fonts/NotoSansGujarati-Regular.ttf",
        LanguageType.TAMIL to "fonts/NotoSansTamil-Regular.ttf",
        LanguageType.TELUGU to "fonts/NotoSansTelugu-Regular.ttf",
        LanguageType.KANNADA to "fonts/NotoSansKannada-Regular.ttf",
        LanguageType.MALAYALAM to "fonts/NotoSansMalayalam-Regular.ttf",
        LanguageType.BENGALI to "fonts/NotoSansBengali-Regular.ttf",
        LanguageType.PUNJABI to "fonts/NotoSansGurmukhi-Regular.ttf",
        LanguageType.ODIA to "fonts/NotoSansOriya-Regular.ttf",
    )

    /**
     * Bold is derived on each call from the cached regular face and is not cached itself, unlike
     * in forLatin.
     */
    fun forLanguage(context: Context?, language: LanguageType, bold: Boolean): Typeface {
        val base = resolveBase(context, language)
        return if (bold) Typeface.create(base, Typeface.BOLD) else base
    }

    fun forLatin(context: Context?, bold: Boolean): Typeface {
        val key = if (bold) "LATIN_BOLD" else "LATIN"
        // Separate keys hold the regular and bold Latin faces. A null context caches the system
        // fallback under the same key, so later calls that do pass a context still get the
        // fallback.
        cache[key]?.let { return it }
        if (context != null) {
            try {
                val tf = Typeface.createFromAsset(context.assets, LATIN_ASSET)
                val result = if (bold) Typeface.create(tf, Typeface.BOLD) else tf
                cache[key] = result
                return result
            } catch (_: Exception) {
                // fall through
            }
        }
        val fallback = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
            ?: Typeface.DEFAULT
        cache[key] = fallback
        return fallback
    }

    fun forText(context: Context?, text: String, bold: Boolean): Typeface {
        val lang = LanguageDetector.detect(text)
        return when (lang) {
            LanguageType.ASCII, LanguageType.LATIN -> forLatin(context, bold)
            // Mixed or unrecognised text uses the Devanagari face, loaded through the same cache
            // entry as Devanagari itself.
            LanguageType.MIXED, LanguageType.UNKNOWN -> forLanguage(context, LanguageType.DEVANAGARI, bold)
            else -> forLanguage(context, lang, bold)
        }
    }

    private fun resolveBase(context: Context?, language: LanguageType): Typeface {
        val key = language.name
        cache[key]?.let { return it }
        // Scripts with no asset entry, such as ASCII or LATIN passed in directly, skip loading and
        // get the system face.
        val assetPath = ASSET_BY_SCRIPT[language]
        if (context != null && assetPath != null) {
            try {
                val tf = Typeface.createFromAsset(context.assets, assetPath)
                cache[key] = tf
                return tf
            } catch (e: Exception) {
                Log.w(TAG, "Font asset missing $assetPath — using system fallback (${e.message})")
            }
        }
        val fallback = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL) ?: Typeface.DEFAULT
        cache[key] = fallback
        return fallback
    }

    fun clear() {
        cache.clear()
    }
}
