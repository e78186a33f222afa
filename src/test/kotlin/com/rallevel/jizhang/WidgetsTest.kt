/*
 * Tests each home-screen widget, described by a Widget row in all and addressed by its two-digit
 * code. Widgets are added through the shadow AppWidgetManager. Their figures and colours come from
 * the home engine through setAppWidgetData, setAppWidgetColor, isVip and selectIncome. The drawn
 * views are read back through text, shown and the bitmap of an ImageView. Taps go through
 * AppTest.tap, which routes the click through AppWidgetChooseCategoryActivity. Unless quick is
 * set, tap spaces each click a second after the last one, so only the quick taps meet the
 * fast-double-click gate in AppUtils.
 */
package com.rallevel.jizhang

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.alvotro.flutter_bookkeeping_app.MyWidgetBalanceOfPaymentsProviderFive
import com.alvotro.flutter_bookkeeping_app.MyWidgetBalanceOfPaymentsProviderFour
import com.alvotro.flutter_bookkeeping_app.MyWidgetBalanceOfPaymentsProviderOne
import com.alvotro.flutter_bookkeeping_app.MyWidgetBalanceOfPaymentsProviderThree
import com.alvotro.flutter_bookkeeping_app.MyWidgetBalanceOfPaymentsProviderTwo
import com.alvotro.flutter_bookkeeping_app.MyWidgetBudgetOne
import com.alvotro.flutter_bookkeeping_app.MyWidgetBudgetThree
import com.alvotro.flutter_bookkeeping_app.MyWidgetBudgetTwo
import com.alvotro.flutter_bookkeeping_app.MyWidgetPropertyOne
import com.alvotro.flutter_bookkeeping_app.MyWidgetPropertyTwo
import com.alvotro.flutter_bookkeeping_app.MyWidgetProvider
import com.alvotro.flutter_bookkeeping_app.MyWidgetProviderThree
import com.alvotro.flutter_bookkeeping_app.MyWidgetProviderTwo
import com.alvotro.flutter_bookkeeping_app.OpenAppActivity
import com.alvotro.flutter_bookkeeping_app.OpenVipActivity
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import utils.KV

/** The thirteen home-screen widgets: what they draw from the Flutter side's figures and where their taps go. */
class WidgetsTest : AppTest() {

    /** A widget: its code, provider, layout, default background colour, tapped view, and the page a tap opens. */
    class Widget(val code: String, val provider: Class<out AppWidgetProvider>, val layout: Int, val background: Int, val tapView: Int, val page: Class<*>, val route: String?)

    /**
     * The first digit follows the provider family: MyWidgetProvider, BalanceOfPayments, Budget and
     * Property. background is 0xRRGGBB with no alpha, and route is the router extra of the opened
     * page, null for OpenVipActivity.
     */
    private val all = listOf(
        Widget("00", MyWidgetProvider::class.java, R.layout.app_widget_quick_accounting_one, 0xFFF9C4, R.id.tv_add_bookkeeping, OpenAppActivity::class.java, "androidExpenditure"),
        Widget("01", MyWidgetProviderTwo::class.java, R.layout.app_widget_quick_accounting_two, 0xF8BBD0, R.id.image_add, OpenAppActivity::class.java, "androidExpenditure"),
        Widget("02", MyWidgetProviderThree::class.java, R.layout.app_widget_quick_accounting_three, 0xCFD8DC, R.id.rl_add, OpenVipActivity::class.java, null),
        Widget("10", MyWidgetBalanceOfPaymentsProviderOne::class.java, R.layout.app_widget_balance_of_payments_one, 0xFFE0B2, R.id.rl_open, OpenAppActivity::class.java, "androidDayDetail"),
        Widget("11", MyWidgetBalanceOfPaymentsProviderTwo::class.java, R.layout.app_widget_balance_of_payments_two, 0xD1C4E9, R.id.rl_open, OpenVipActivity::class.java, null),
        Widget("12", MyWidgetBalanceOfPaymentsProviderThree::class.java, R.layout.app_widget_balance_of_payments_three, 0xDCEDC8, R.id.rl_open, OpenAppActivity::class.java, "androidMonthChart"),
        Widget("13", MyWidgetBalanceOfPaymentsProviderFour::class.java, R.layout.app_widget_balance_of_payments_four, 0xFFF9C4, R.id.rl_open, OpenAppActivity::class.java, "androidTodayTicket"),
        Widget("14", MyWidgetBalanceOfPaymentsProviderFive::class.java, R.layout.app_widget_balance_of_payments_five, 0xFFCCBC, R.id.rl_open, OpenAppActivity::class.java, "androidMonthChart"),
        Widget("20", MyWidgetBudgetOne::class.java, R.layout.app_widget_budget_one, 0xDCEDC8, R.id.rl_open, OpenAppActivity::class.java, "androidBudget"),
        Widget("21", MyWidgetBudgetTwo::class.java, R.layout.app_widget_budget_two, 0xD1C4E9, R.id.rl_open, OpenAppActivity::class.java, "androidBudget"),
        Widget("22", MyWidgetBudgetThree::class.java, R.layout.app_widget_budget_three, 0xBBDEFB, R.id.rl_open, OpenAppActivity::class.java, "androidBudget"),
        Widget("30", MyWidgetPropertyOne::class.java, R.layout.app_widget_property_one, 0xFFE0B2, R.id.rl_open, OpenAppActivity::class.java, "androidProperty"),
        Widget("31", MyWidgetPropertyTwo::class.java, R.layout.app_widget_property_two, 0xFFCCBC, R.id.rl_open, OpenAppActivity::class.java, "androidProperty"),
    )

    /**
     * single throws if the code is missing from all or listed twice.
     */
    private fun add(code: String) = all.single { it.code == code }.let { addWidget(it.provider, it.layout) }

    /**
     * The view must hold a BitmapDrawable, otherwise the cast throws.
     */
    private fun bitmap(widgetId: Int, id: Int) = (view(widgetId).findViewById<ImageView>(id)!!.drawable as BitmapDrawable).bitmap

    private fun assertBackground(rgb: Int, alpha: Int, widgetId: Int) {
        val bg = bitmap(widgetId, R.id.imgBg)
        // For a 200 by 100 bitmap this reads pixel (100, 50).
        val pixel = bg.getPixel(bg.width / 2, bg.height / 2)
        // Alpha may be off by 1 and each colour channel by 2, so an expected 127 accepts 126 to
        // 128.
        assertEquals(alpha.toDouble(), Color.alpha(pixel).toDouble(), 1.0)
        for (shift in listOf(16, 8, 0)) {
            // Shifts 16, 8 and 0 pick red, green and blue, so 0xFFF9C4 gives 0xFF, 0xF9 and 0xC4.
            assertEquals((rgb shr shift and 0xFF).toDouble(), (pixel shr shift and 0xFF).toDouble(), 2.0)
        }
    }

    @Test
    fun addingEachWidgetCachesItsIdAndDrawsItsDefaultBackground() {
        for (widget in all) {
            val id = addWidget(widget.provider, widget.layout)
            // Adding a widget stores its id in the int array under id plus the code, for example
            // id00.
            assertTrue(id in KV.getIntArray(app, "id" + widget.code))
            // With no colour stored, the background is the row's default colour at full opacity.
            assertBackground(widget.background, 255, id)
        }
    }

    @Test
    fun eachWidgetTapOpensItsPage() {
        for (widget in all) {
            // tap follows the PendingIntent through the router and returns the page it opened,
            // which must be the row's page with the row's router extra.
            val page = tap(addWidget(widget.provider, widget.layout), widget.tapView)!!
            assertEquals(widget.code, widget.page.name, page.component!!.className)
            assertEquals(widget.code, widget.route, page.getStringExtra("router"))
        }
    }

    @Test
    fun aSecondTapWithinTheWindowIsIgnored() {
        val id = add("20")
        // The first tap comes a second after any earlier one, so it passes the gate.
        assertEquals(OpenAppActivity::class.java.name, tap(id, R.id.rl_open)!!.component!!.className)
        // A quick tap right after falls inside the 500 ms window and opens nothing.
        assertNull(tap(id, R.id.rl_open, quick = true))
        idle(1)
        // One idle second later the window has passed, so even a quick tap opens the page.
        assertEquals(OpenAppActivity::class.java.name, tap(id, R.id.rl_open, quick = true)!!.component!!.className)
    }

    @Test
    fun figuresFromTheFlutterSideAreStoredAndDrawn() {
        val engine = launch().flutterEngine
        // Every widget is added first, so each has an id before any figures arrive.
        val ids = all.associate { it.code to addWidget(it.provider, it.layout) }
        val out = ByteArrayOutputStream()
        // The bytes of a 4 by 3 PNG are sent as decimal strings, one per byte, to widgets 10, 11
        // and 14. The width of 4 checked later shows that they were decoded back into an image.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        val image = out.toByteArray().map { it.toString() }
        val figures = mapOf(
            "00" to listOf("12月17日", "35", "120"), "02" to listOf("35", "120"), "12" to listOf("12", "35", "120"),
            "13" to listOf("35"), "20" to listOf("800", "12"), "21" to listOf("35", "765"), "22" to listOf("12", "800", "35", "765"),
            "30" to listOf("1000", "1500", "500"), "31" to listOf("1000"), "10" to image, "11" to image, "14" to image,
        )
        for ((code, values) in figures) {
            engine.call("setAppWidgetData", listOf(code) + values)
            // Each list is stored as given, without the leading code.
            assertEquals(values, KV.getListString(app, "setAppWidgetData$code"))
        }

        // The texts add a currency sign or a month prefix to the stored values. Widgets 00, 02 and
        // 12 use ¥, while 13 and the budget widgets use ￥, and the property widgets show bare
        // numbers. For 22, the values 12, 800, 35 and 765 appear as 12月总预算, ￥800, ￥35 and ￥765.
        val shown = mapOf(
            "00" to mapOf(R.id.tv_time to "12月17日", R.id.tv_money to "¥35", R.id.tv_switch to "支出"),
            "02" to mapOf(R.id.tv_expenditure to "¥35", R.id.tv_income to "¥120"),
            "12" to mapOf(R.id.tv_expenditure_name to "12月支出", R.id.tv_expenditure to "¥35", R.id.tv_income_name to "12月收入", R.id.tv_income to "¥120"),
            "13" to mapOf(R.id.tv_today_expenditure to "￥35"),
            "20" to mapOf(R.id.tv_expenditure to "￥800", R.id.tv_expenditure_name to "12月剩余预算"),
            "21" to mapOf(R.id.tv_expenditure to "￥35", R.id.tv_budget to "￥765"),
            "22" to mapOf(R.id.tv_expenditure_name to "12月总预算", R.id.tv_total_budget to "￥800", R.id.tv_old_expenditure to "￥35", R.id.tv_residue_budget to "￥765"),
            "30" to mapOf(R.id.tv_net_assets to "1000", R.id.tv_assets to "1500", R.id.tv_liabilities to "500"),
            "31" to mapOf(R.id.tv_net_assets to "1000"),
        )
        for ((code, texts) in shown) for ((view, expected) in texts) assertEquals(code, expected, text(ids.getValue(code), view))
        // The image widgets each show the decoded PNG, which is 4 pixels wide.
        for (code in listOf("10", "11", "14")) assertEquals(4, bitmap(ids.getValue(code), R.id.image).width)

        // a month with no income figure yet: the widget is still drawn, its texts stay as they were
        assertNull(engine.call("setAppWidgetData", listOf("12", "12", "35")).errorCode)
        // Widget 12 got only a month and an expense, so tv_income keeps the earlier ¥120.
        assertEquals("¥120", text(ids.getValue("12"), R.id.tv_income))
    }

    @Test
    fun budgetWidgetsShowOverspendWhenNothingRemains() {
        val engine = launch().flutterEngine
        val one = add("20")
        val two = add("21")
        val three = add("22")
        // A remaining value at or below zero shows 超支： with its absolute value as a Double. So -35
        // shows 超支：35.0, and -8.5 for widget 21 shows 超支：8.5.
        engine.call("setAppWidgetData", listOf("20", "-35", "12"))
        engine.call("setAppWidgetData", listOf("21", "35", "-8.5"))
        engine.call("setAppWidgetData", listOf("22", "12", "800", "920", "-120"))
        assertEquals("超支：35.0", text(one, R.id.tv_expenditure))
        assertEquals("超支：8.5", text(two, R.id.tv_budget))
        assertEquals("超支：120.0", text(three, R.id.tv_residue_budget))

        // Zero counts as nothing remaining and gives 超支：0.0, while 0.5 still shows as ￥0.5.
        engine.call("setAppWidgetData", listOf("20", "0", "12"))
        assertEquals("超支：0.0", text(one, R.id.tv_expenditure))
        engine.call("setAppWidgetData", listOf("20", "0.5", "12"))
        assertEquals("￥0.5", text(one, R.id.tv_expenditure))
    }

    @Test
    fun widgetColorIsStoredAndDrawnAtItsOpacity() {
        val engine = launch().flutterEngine
        val id = add("00")

        // The values are colour index 2 and opacity 0.5; 0.5 of 255 is 127.5, so alpha 127 is
        // expected.
        engine.call("setAppWidgetColor", listOf("00", "2", "0.5"))

        assertEquals(listOf("2", "0.5"), KV.getListString(app, "setAppWidgetColor00"))
        assertBackground(0xC8E6C9, 127, id)
        engine.call("setAppWidgetColor", listOf("00", "11", "1"))
        // Index 11 at opacity 1 draws 0xF0F4C3 fully opaque.
        assertBackground(0xF0F4C3, 255, id)
        // the same shape at another opacity
        engine.call("setAppWidgetColor", listOf("00", "11", "0.5"))
        assertBackground(0xF0F4C3, 127, id)
    }

    @Test
    fun vipShowsTheContentOfWidgetsTwoAndElevenAndRoutesTheirTaps() {
        val engine = launch().flutterEngine
        val two = add("02")
        val eleven = add("11")
        // Without vip, widget 02 shows no_vip and hides ll_content.
        assertTrue(shown(two, R.id.no_vip))
        assertFalse(shown(two, R.id.ll_content))

        // isVip redraws widget 02 at once.
        engine.call("isVip", true)
        assertTrue(shown(two, R.id.ll_content))
        assertFalse(shown(two, R.id.no_vip))
        // With vip, its add view opens the androidExpenditure route instead of the vip page.
        assertEquals("androidExpenditure", tap(two, R.id.rl_add)!!.getStringExtra("router"))
        // isVip does not redraw widget 11: it changes at its next redraw
        assertTrue(shown(eleven, R.id.no_vip))
        // A colour change, here index 0 at full opacity, is enough of a redraw for widget 11 to
        // read the stored vip flag.
        engine.call("setAppWidgetColor", listOf("11", "0", "1"))
        assertTrue(shown(eleven, R.id.ll_content))
        assertFalse(shown(eleven, R.id.no_vip))
        assertEquals("androidMonthChart", tap(eleven, R.id.rl_open)!!.getStringExtra("router"))

        // Turning vip off again sends taps on 02 back to OpenVipActivity.
        engine.call("isVip", false)
        assertTrue(shown(two, R.id.no_vip))
        assertEquals(OpenVipActivity::class.java.name, tap(two, R.id.rl_add)!!.component!!.className)
    }

    @Test
    fun selectIncomeSwitchesTheQuickWidget() {
        val engine = launch().flutterEngine
        val id = add("00")
        // The date, expense and income are stored first, so both money texts are known.
        engine.call("setAppWidgetData", listOf("00", "12月17日", "35", "120"))

        // selectIncome true switches three texts and the selection marks, so tv_money goes from
        // ¥35 to ¥120; false turns them back.
        engine.call("selectIncome", true)
        assertEquals(listOf("收入", "记收入", "¥120"), listOf(R.id.tv_switch, R.id.tv_add_bookkeeping, R.id.tv_money).map { text(id, it) })
        assertTrue(shown(id, R.id.tv_switch_income_select))
        assertFalse(shown(id, R.id.tv_switch_expenditure_select))

        engine.call("selectIncome", false)
        assertEquals(listOf("支出", "记支出", "¥35"), listOf(R.id.tv_switch, R.id.tv_add_bookkeeping, R.id.tv_money).map { text(id, it) })
        assertTrue(shown(id, R.id.tv_switch_expenditure_select))

        // only the date and the expense are stored: income is chosen all the same
        engine.call("setAppWidgetData", listOf("00", "12月18日", "40"))
        assertNull(engine.call("selectIncome", true).errorCode)
        assertEquals("记收入", text(id, R.id.tv_add_bookkeeping))
        assertTrue(shown(id, R.id.tv_switch_income_select))
    }

    @Test
    fun quickWidgetSwitchIsDrivenByTaps() {
        val id = add("00")
        // Taps on ll_switch and rl_income change the widget in place and open no page, so tap
        // returns null.
        assertNull(tap(id, R.id.ll_switch))
        assertTrue(shown(id, R.id.ll_switch_dialog))

        // Choosing income closes the dialog and makes the add view open androidIncome.
        assertNull(tap(id, R.id.rl_income))
        assertFalse(shown(id, R.id.ll_switch_dialog))
        assertEquals("记收入", text(id, R.id.tv_add_bookkeeping))
        assertEquals("androidIncome", tap(id, R.id.tv_add_bookkeeping)!!.getStringExtra("router"))

        tap(id, R.id.ll_switch)
        assertNull(tap(id, R.id.rl_expenditure))
        assertEquals("记支出", text(id, R.id.tv_add_bookkeeping))

        // Two more taps on ll_switch open and close the dialog again, so each tap toggles it.
        tap(id, R.id.ll_switch)
        tap(id, R.id.ll_switch)
        assertFalse(shown(id, R.id.ll_switch_dialog))
    }

    @Test
    fun updateAppWidgetRedrawsTheQuickWidget() {
        val engine = launch().flutterEngine
        val id = add("00")
        // The dialog is open before the redraw.
        tap(id, R.id.ll_switch)
        assertTrue(shown(id, R.id.ll_switch_dialog))

        // updateAppWidget redraws the quick widget, and the redrawn widget shows the dialog
        // closed.
        engine.call("updateAppWidget")
        assertFalse(shown(id, R.id.ll_switch_dialog))
    }

    @Test
    fun isAddAssemblyFollowsEnabledAndDisabled() {
        val engine = launch().flutterEngine
        // isAddAssembly starts false for each code and follows that provider's enabled and
        // disabled broadcasts.
        for (widget in all) {
            assertEquals(widget.code, false, engine.call("isAddAssembly", widget.code).result)
            // broadcast calls onReceive on a fresh provider instance directly, without adding a
            // widget.
            broadcast(widget.provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED)
            assertEquals(widget.code, true, engine.call("isAddAssembly", widget.code).result)
            broadcast(widget.provider, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
            assertEquals(widget.code, false, engine.call("isAddAssembly", widget.code).result)
        }
    }
}
