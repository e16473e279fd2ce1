package ui

import androidx.compose.ui.graphics.ImageBitmap

// ── Image cache — keyed by URL, survives recomposition ──────

/** Simple LRU cache: access-ordered LinkedHashMap that drops the eldest entry
    once size exceeds [MAX_ENTRIES]. */
internal object ImageCache {
    private const val MAX_ENTRIES = 100
    /**
     * Access order: reads refresh an entry, so eviction drops the least recently used.
     */
    private val map = object : LinkedHashMap<String, ImageBitmap?>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap?>): Boolean =
            size > MAX_ENTRIES
    }
    @Synchronized fun get(url: String): ImageBitmap? = map[url]
    /**
     * Stored nulls count as cached; get alone returns null either way.
     */
    @Synchronized fun contains(url: String): Boolean = map.containsKey(url)
    @Synchronized fun put(url: String, bitmap: ImageBitmap?) { map[url] = bitmap }
}
