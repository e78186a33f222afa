/*
 * Builds each Flutter page screen under Robolectric and finds its engine in FlutterEngineCache
 * under dudu_engine_id_ plus a name. It then plays messages into that engine as if they came from
 * Dart, through the call and received helpers of AppTest. Engines and
 * FlutterUtil.flutterMethodChannels stay alive for a whole test and are cleared after it by
 * AppTest. For that reason a lookup by name only works after setup in the same test has created
 * the engine. The checks cover initial routes, the shared channel handlers, engine reuse and
 * teardown, back handling, and FlutterUtil's outgoing calls.
 */
package com.rallevel.jizhang

import android.content.Intent
import com.alvotro.flutter_bookkeeping_app.AccountActivity
import com.alvotro.flutter_bookkeeping_app.AddBillActivity
import com.alvotro.flutter_bookkeeping_app.DemoActivity
import com.alvotro.flutter_bookkeeping_app.FeedBackActivity
import com.alvotro.flutter_bookkeeping_app.FlowingWaterActivity
import com.alvotro.flutter_bookkeeping_app.MyWidgetBalanceOfPaymentsProviderOne
import com.alvotro.flutter_bookkeeping_app.OpenAppActivity
import com.alvotro.flutter_bookkeeping_app.OpenVipActivity
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import utils.FlutterUtil
import utils.KV

/** The Flutter page screens, their cached engines, and FlutterUtil's calls to the Flutter side. */
class FlutterScreensTest : AppTest() {

    /**
     * Returns null when no engine of that name is cached, so callers use !! where setup must
     * already have made one.
     */
    private fun engine(name: String) = FlutterEngineCache.getInstance().get("dudu_engine_id_$name")

    @Test
    fun eachScreenShowsItsRouteOnItsEngineWithTheSameHandlers() {
        // Each triple holds a screen class, the expected engine name and route, and the router
        // extra. OpenAppActivity appears twice because the router extra androidBudget selects a
        // different engine and route than no extra.
        val screens = listOf(
            Triple(AccountActivity::class.java, "account", null),
            Triple(AddBillActivity::class.java, "launchTwoPage", null),
            Triple(FeedBackActivity::class.java, "feedback", null),
            Triple(FlowingWaterActivity::class.java, "flowing_water", null),
            Triple(OpenVipActivity::class.java, "openVip", null),
            Triple(OpenAppActivity::class.java, "launchPage", null),
            Triple(OpenAppActivity::class.java, "androidBudget", "androidBudget"),
        )
        for ((screen, name, router) in screens) {
            // setup runs create, start, postCreate, resume and visible, so the engine is cached
            // and running Dart before the checks.
            val activity = Robolectric.buildActivity(screen, Intent(app, screen).putExtra("router", router)).setup().get()
            val engine = engine(name)!!
            assertEquals("/$name", engine.navigationChannel.initialRoute)
            assertTrue(engine.dartExecutor.isExecutingDart)
            // The fragment in fragmentContainer must hold that very cached engine, not a fresh
            // one.
            assertSame(engine, (activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as FlutterFragment).flutterEngine)

            // Every screen's channel answers the same methods as the home page, and most are
            // checked through the values they leave in KV.
            assertEquals("official", engine.call("androidChannel").result)
            // The first argument is the widget code and the rest is stored under setAppWidgetData
            // plus that code, so [13, 35] stores [35] under setAppWidgetData13.
            engine.call("setAppWidgetData", listOf("13", "35"))
            assertEquals(listOf("35"), KV.getListString(app, "setAppWidgetData13"))
            engine.call("setAppWidgetColor", listOf("13", "1", "1"))
            assertEquals(listOf("1", "1"), KV.getListString(app, "setAppWidgetColor13"))
            engine.call("isVip", true)
            assertTrue(KV.getBoolean(app, "isVip"))
            // No widget 13 has been added or enabled, so the answer is false.
            assertEquals(false, engine.call("isAddAssembly", "13").result)
            // updateAppWidget must send no reply at all.
            assertFalse(engine.call("updateAppWidget").replied)
        }
    }

    @Test
    fun startOpensTheScreens() {
        val home = launch()
        AccountActivity.start(home)
        FeedBackActivity.start(home)
        FlowingWaterActivity.start(home)
        AddBillActivity.start(home)
        OpenVipActivity.start(home)
        OpenAppActivity.start(home)
        // nextStartedActivity pops the most recent start first and null ends the sequence. The
        // list is therefore reversed before the comparison, and every start must carry no router
        // extra.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.className to it.getStringExtra("router") }.toList()
        assertEquals(listOf(AccountActivity::class, FeedBackActivity::class, FlowingWaterActivity::class, AddBillActivity::class, OpenVipActivity::class, OpenAppActivity::class)
            .map { it.java.name to null }, opened.reversed())
    }

    @Test
    fun keptEnginesAreReusedAndDyingOnesLeaveFlutterUtil() {
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup()
        val kept = engine("account")
        // Destroying the account screen leaves its engine cached and its channel registered, so
        // the next account screen gets the same engine.
        account.pause().stop().destroy()
        Robolectric.buildActivity(AccountActivity::class.java).setup()
        assertSame(kept, engine("account"))
        assertTrue("dudu_engine_id_account" in FlutterUtil.flutterMethodChannels)

        // Unlike the account screen, these screens drop their engine from the cache and their
        // channel from FlutterUtil when destroyed.
        for (screen in listOf(AddBillActivity::class.java, OpenVipActivity::class.java, OpenAppActivity::class.java)) {
            val controller = Robolectric.buildActivity(screen).setup()
            // single fails unless exactly one other channel exists, which only holds if the
            // previous iteration's screen removed its own.
            val id = FlutterUtil.flutterMethodChannels.keys.single { it != "dudu_engine_id_account" }
            controller.pause().stop().destroy()
            assertNull(FlutterEngineCache.getInstance().get(id))
            assertFalse(id in FlutterUtil.flutterMethodChannels)
        }
    }

    @Test
    fun aRecreatedScreenShowsOnePageOnItsCachedEngine() {
        val screens = mapOf(AccountActivity::class.java to "account", FeedBackActivity::class.java to "feedback",
            FlowingWaterActivity::class.java to "flowing_water", AddBillActivity::class.java to "launchTwoPage",
            OpenVipActivity::class.java to "openVip", OpenAppActivity::class.java to "launchPage")
        for ((screen, name) in screens) {
            // a rotation: the screen is saved, destroyed and created again from its saved state
            val activity = Robolectric.buildActivity(screen).setup().recreate().get()
            // single fails if a new fragment was added beside the restored one, so this proves
            // that recreation keeps exactly one page.
            val page = activity.supportFragmentManager.fragments.single() as FlutterFragment
            // The name is the failure message; the restored fragment must be attached to the
            // engine still held in the cache.
            assertSame(name, engine(name), page.flutterEngine)
            assertEquals("official", engine(name)!!.call("androidChannel").result)
        }
    }

    @Test
    fun backOnAScreenSendsBackToEveryEngine() {
        // received replaces the Dart handler on the interactive channel and records the name of
        // each method sent there.
        val home = launch().flutterEngine.received()
        Robolectric.buildActivity(FeedBackActivity::class.java).setup()
        val page = Robolectric.buildActivity(OpenVipActivity::class.java).setup().get()
        val vip = engine("openVip")!!.received()
        val feedback = engine("feedback")!!.received()

        // One back press on the vip page must reach the interactive channel of every live engine:
        // the home, vip and feedback engines alike.
        page.onBackPressed()

        assertEquals(listOf("back"), home)
        assertEquals(listOf("back"), vip)
        assertEquals(listOf("back"), feedback)
        // The page itself stays open; the back press only notifies the Dart sides.
        assertFalse(page.isFinishing)
    }

    @Test
    fun flutterUtilCallsReachTheFlutterSide() {
        val engine = launch().flutterEngine
        val sent = engine.received()

        // the first widget on the home screen comes with the enabled broadcast
        addWidget(MyWidgetBalanceOfPaymentsProviderOne::class.java, R.layout.app_widget_balance_of_payments_one)
        FlutterUtil.pushTap()
        // The enabled broadcast from adding the first widget sends addAssembly, and pushTap then
        // sends jumpBookkeeping, in that order.
        assertEquals(listOf("addAssembly", "jumpBookkeeping"), sent)

        // Replacing the handler lets the test answer FlutterUtil's call by echoing its arguments,
        // so the argument 20 comes back as color of 20.
        engine.dartExecutor.setDartHandler("interactive") { message, reply ->
            reply.success("color of " + (message as MethodCall).arguments)
        }
        val answers = mutableListOf<Any?>()
        FlutterUtil.getAppWidgetColor("20", object : MethodChannel.Result {
            override fun success(result: Any?) { answers += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        // The answer is checked right after the call returns, so the callback has to have run by
        // then.
        assertEquals(listOf("color of 20"), answers)
    }

    @Test
    fun createFlutterFragmentKeepsOneEnginePerName() {
        val activity = launch()
        val first = FlutterUtil.createFlutterFragment<FlutterFragment>(activity, "chart", "/chart")
        // A second call with the same name and another route still returns a fragment, but the
        // cached engine keeps the first route, /chart.
        val second = FlutterUtil.createFlutterFragment<FlutterFragment>(activity, "chart", "/other")
        // commitNow attaches only the first fragment, whose flutterEngine is compared with the
        // cache next.
        activity.supportFragmentManager.beginTransaction().add(first, "chart").commitNow()

        val engine = engine("chart")!!
        assertSame(engine, first.flutterEngine)
        assertEquals("/chart", engine.navigationChannel.initialRoute)
        assertNotNull(second)
        assertTrue("dudu_engine_id_chart" in FlutterUtil.flutterMethodChannels)
        assertEquals("official", engine.call("androidChannel").result)
    }

    @Test
    fun otherScreensStart() {
        // The fully qualified name selects the MainActivity of the other package rather than the
        // one in this package.
        val flutter = Robolectric.buildActivity(com.cysaro.flutter_bookkeeping_app.MainActivity::class.java).setup().get()
        assertTrue(flutter.flutterEngine.dartExecutor.isExecutingDart)
        // DemoActivity is only checked to start and not finish at once.
        assertFalse(Robolectric.buildActivity(DemoActivity::class.java).setup().get().isFinishing)
    }
}
