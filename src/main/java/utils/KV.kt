/*
 * Wraps one private preferences file named by NAME. Booleans are stored natively, and string lists
 * and int arrays are written as JSON text that the array helper parses again on every read. Every
 * write uses apply, so it is queued rather than committed before the call returns.
 */
package utils

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * 应用的键值存储，Flutter 通道与各小组件共用；存于 SharedPreferences。
 * 列表与数组以 JSON 数组保存，保持原有顺序。
 */
object KV {

    private const val NAME = "kv"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    //未存储时为空数组
    private fun array(context: Context, key: String) = JSONArray(prefs(context).getString(key, null) ?: "[]")

    @JvmStatic
    fun put(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    @JvmStatic
    fun put(context: Context, key: String, value: List<String>) {
        prefs(context).edit().putString(key, JSONArray(value).toString()).apply()
    }

    @JvmStatic
    fun put(context: Context, key: String, value: IntArray) {
        // JSONArray accepts a primitive array here, so [3, 7] is saved as the text [3,7].
        prefs(context).edit().putString(key, JSONArray(value).toString()).apply()
    }

    //未存储时为 false
    @JvmStatic
    @JvmOverloads
    fun getBoolean(context: Context, key: String, default: Boolean = false): Boolean =
        prefs(context).getBoolean(key, default)

    //未存储时为空列表
    @JvmStatic
    fun getListString(context: Context, key: String): List<String> {
        // A stored value that is not JSON array text makes the JSONArray constructor throw
        // JSONException.
        val array = array(context, key)
        return List(array.length()) { array.getString(it) }
    }

    //未存储时为空数组
    @JvmStatic
    fun getIntArray(context: Context, key: String): IntArray {
        val array = array(context, key)
        return IntArray(array.length()) { array.getInt(it) }
    }
}
