/*
 * Holds one process-wide context, config and glyph cache, and builds a fresh renderer from them on
 * each rendererFor call. Call init before rendererFor, because until then renderers receive a null
 * context. updateConfig replaces the config and decides whether the cache is kept, cleared or
 * rebuilt.
 */
package com.cymeto.native_.printer.unicode

import android.content.Context
import android.util.Log

/**
 * Process-wide multilingual printing runtime (singleton registry).
 */
object UnicodePrintRuntime {
    private const val TAG = "UnicodePrintRuntime"

    @Volatile
    private var appContext: Context? = null

    @Volatile
    var config: UnicodePrintConfig = UnicodePrintConfig.DEFAULT
        private set

    @Volatile
    private var sharedCache: BitmapGlyphCache = BitmapGlyphCache(config.cacheMaxEntries)

    fun init(context: Context) {
        appContext = context.applicationContext
        Log.i(TAG, "Unicode printing engine ready (mode=${config.renderMode})")
    }

    /**
     * Disabling the cache clears it. Re-enabling keeps the existing cache unless it is empty, so a
     * new cacheMaxEntries takes effect only when the cache holds no entries.
     */
    fun updateConfig(next: UnicodePrintConfig) {
        config = next
        if (!next.enableCache) {
            sharedCache.clear()
        } else if (sharedCache.size() == 0) {
            sharedCache = BitmapGlyphCache(next.cacheMaxEntries)
        }
    }

    fun context(): Context? = appContext

    fun cache(): BitmapGlyphCache = sharedCache

    fun rendererFor(
        paperWidthChars: Int,
        printerNameHint: String? = config.printerNameHint
    ): PrintRenderer {
        val caps = PrinterProfiles.resolve(printerNameHint, paperWidthChars)
        return PrintRenderer(
            context = appContext,
            profile = caps,
            config = config,
            cache = if (config.enableCache) sharedCache else null
        )
    }

    fun isEnabled(): Boolean = config.renderMode != RenderMode.TEXT_ONLY
}
