/*
 * Converts dp to pixels at the screen density, rounding to the nearest pixel.
 */
package utils

import android.content.Context

object ScreenUtils {

    //dp 转 px
    @JvmStatic
    fun dipTopx(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
