/*
 * Caches rendered bitmaps keyed by text and every styling input, and keeps at most maxEntries of
 * them in access order. Both put and get copy bitmaps. The cache therefore owns only its stored
 * copies, which it recycles on eviction, replacement or clear, while callers keep ownership of
 * what they pass in and receive. Every method locks the instance.
 */
package com.cymeto.native_.printer.unicode

import android.graphics.Bitmap

/**
 * LRU cache for rasterized glyph bitmaps.
 */
class BitmapGlyphCache(private val maxEntries: Int = 128) {

    private val map = object : LinkedHashMap<Key, Bitmap>(
        maxEntries,
        0.75f,
        true,
    ) {
        // This runs after each insert. Because access order is on, eldest is the least recently
        // read entry, and it is recycled before removal.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, Bitmap>?): Boolean {
            if (size <= maxEntries) return false
            eldest?.value?.let { if (!it.isRecycled) it.recycle() }
            return true
        }
    }

    @Synchronized
    fun get(key: Key): Bitmap? {
        val bmp = map[key] ?: return null
        if (bmp.isRecycled) {
            map.remove(key)
            return null
        }
        // Copy so callers never use a bitmap the cache may later recycle.
        return bmp.copy(bmp.config ?: Bitmap.Config.ARGB_8888, false)
    }

    @Synchronized
    fun put(key: Key, bitmap: Bitmap) {
        if (bitmap.isRecycled) return
        map.remove(key)?.let { if (!it.isRecycled) it.recycle() }
        map[key] = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
    }

    @Synchronized
    fun clear() {
        map.values.forEach { if (!it.isRecycled) it.recycle() }
        map.clear()
    }

    @Synchronized
    fun size(): Int = map.size

    data class Key(
        val text: String,
        val typefaceHash: Int,
        val fontSizePx: Float,
        val bold: Boolean,
        val underline: Boolean,
        val inverse: Boolean,
        val align: String,
        val maxWidthPx: Int,
        val lineSpacingMult: Float,
    )
}
