/*
 * Keeps one LRU bitmap cache per widget id in a shared map. resize must run for an id before put
 * stores anything, and get returns null for that id until then.
 */
package utils

import android.graphics.Bitmap
import android.util.LruCache

/**
 * 每个小组件 id 一个位图缓存，大小以 KB 计。
 */
object AppWidgetLruCache {

    private val caches = HashMap<Int, LruCache<String, Bitmap>>()

    //创建该小组件的缓存，已有则调整大小
    fun resize(appWidgetId: Int, maxSize: Int) {
        val cache = caches[appWidgetId]
        if (cache == null) {
            caches[appWidgetId] = object : LruCache<String, Bitmap>(maxSize) {
                // Weighs each bitmap in whole KB, so a bitmap under 1024 bytes counts as 0 toward
                // maxSize.
                override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
            }
        } else {
            cache.resize(maxSize)
        }
    }

    fun get(appWidgetId: Int, key: String): Bitmap? = caches[appWidgetId]?.get(key)

    fun put(appWidgetId: Int, key: String, bitmap: Bitmap) {
        caches[appWidgetId]?.put(key, bitmap)
    }
}
