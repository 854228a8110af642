/*
 * Callers take a bitmap from obtain and hand it back through recycle, and clear empties the pool.
 * All three methods lock on the pool instance, so threads can share one pool. Reused bitmaps are
 * wiped to white before they are returned.
 */
package com.cymeto.native_.printer.layout

import android.graphics.Bitmap
import android.graphics.Color
import java.util.ArrayDeque

/**
 * Reuses same-size bitmaps to avoid repeated large allocations.
 * Bitmaps beyond [maxPooled] are recycled instead of pooled.
 */
internal class BitmapPool(private val maxPooled: Int = 4) {
    private val pool = ArrayDeque<Bitmap>(maxPooled)

    @Synchronized
    fun obtain(width: Int, height: Int): Bitmap {
        // This is a linear scan in which the first live bitmap matching both dimensions is removed
        // and reused. Recycled entries are skipped and stay in the deque.
        val iter = pool.iterator()
        while (iter.hasNext()) {
            val bmp = iter.next()
            if (!bmp.isRecycled && bmp.width == width && bmp.height == height) {
                iter.remove()
                bmp.eraseColor(Color.WHITE)
                return bmp
            }
        }
        // A height of zero or less becomes 1, so allocation does not fail on it.
        return Bitmap.createBitmap(width, height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    }

    @Synchronized
    fun recycle(bitmap: Bitmap?) {
        if (bitmap == null || bitmap.isRecycled) return
        if (pool.size >= maxPooled) {
            bitmap.recycle()
            return
        }
        pool.addLast(bitmap)
    }

    @Synchronized
    fun clear() {
        while (pool.isNotEmpty()) {
            val bmp = pool.removeFirst()
            if (!bmp.isRecycled) bmp.recycle()
        }
    }
}
