/*
 * Throttles repeated taps by comparing the time of each call with the time stored by the previous
 * call.
 */
package utils

import android.os.SystemClock

object AppUtils {

    //两次点击的最短间隔（毫秒）
    private const val FAST_CLICK_WINDOW = 500L

    private var lastClickTime: Long? = null

    /**
     * 距上一次调用不足 FAST_CLICK_WINDOW 时为 true；每次调用都会记下本次时间。本次运行的第一次点击总是通过。
     */
    @JvmStatic
    fun isFastDoubleClick(): Boolean {
        val time = SystemClock.elapsedRealtime()
        val last = lastClickTime
        lastClickTime = time
        // Calls at 1000 and 1400 ms give true, while calls at 1000 and 1500 ms give false.
        return last != null && time - last < FAST_CLICK_WINDOW
    }
}
