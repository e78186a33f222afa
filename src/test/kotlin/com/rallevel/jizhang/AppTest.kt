package com.rallevel.jizhang

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.alvotro.flutter_bookkeeping_app.AppWidgetChooseCategoryActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import java.time.Duration
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import utils.AppUtils
import utils.FlutterUtil

/**
 * What the tests share: the app as its host starts it, the Dart side of an engine, widgets on the
 * home screen and a user's taps on them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    // Engines and channels live as long as the process; each test starts with none.
    @After
    fun forgetEngines() {
        for (id in FlutterUtil.flutterMethodChannels.keys.toList()) {
            FlutterEngineCache.getInstance().get(id)?.destroy()
            FlutterEngineCache.getInstance().remove(id)
        }
        FlutterUtil.flutterMethodChannels.clear()
    }

    fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    fun FlutterEngine.call(method: String, arguments: Any? = null) =
        dartExecutor.invokeFromDart("interactive", method, arguments)

    /** What the platform sends to the Dart side of this engine on channel. */
    fun FlutterEngine.received(channel: String = "interactive"): MutableList<Any?> {
        val got = mutableListOf<Any?>()
        dartExecutor.setDartHandler(channel) { message, _ -> got += if (message is MethodCall) message.method else message }
        return got
    }

    fun addWidget(provider: Class<out AppWidgetProvider>, layout: Int): Int =
        widgets.createWidget(provider, layout)

    fun broadcast(provider: Class<out AppWidgetProvider>, action: String) {
        provider.getDeclaredConstructor().newInstance().onReceive(app, Intent(action).setComponent(ComponentName(app, provider)))
    }

    fun view(widgetId: Int): View = widgets.getViewFor(widgetId)

    fun text(widgetId: Int, id: Int) = view(widgetId).findViewById<TextView>(id)!!.text.toString()

    fun shown(widgetId: Int, id: Int) = view(widgetId).findViewById<View>(id)!!.visibility == View.VISIBLE

    fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The user taps a view of a widget: its PendingIntent starts the router, which opens a page (null when none). */
    fun tap(widgetId: Int, id: Int, quick: Boolean = false): Intent? {
        if (!quick) {
            // the user's previous tap, whatever earlier tests left, lies well behind this one
            AppUtils.isFastDoubleClick()
            idle(1)
        }
        view(widgetId).findViewById<View>(id)!!.performClick()
        val routed = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(AppWidgetChooseCategoryActivity::class.java, routed).create()
        return shadowOf(app).nextStartedActivity
    }
}
