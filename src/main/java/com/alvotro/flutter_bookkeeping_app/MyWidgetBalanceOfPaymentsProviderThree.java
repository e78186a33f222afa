/*
 * Shows one month's expenditure and income on a home-screen widget, from strings the app stores
 * through KV under "setAppWidgetData12". onUpdate caches the instance ids under "id12" and redraws
 * each one, and updateAllAppWidget reads that cache back to redraw outside the update broadcast.
 * Tapping opens AppWidgetChooseCategoryActivity with tap code 9, which jump maps to the month
 * chart route of OpenAppActivity. onEnabled and onDisabled set the "isAddAssembly12" flag.
 */
package com.alvotro.flutter_bookkeeping_app;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.rallevel.jizhang.R;

import java.util.List;
import java.util.Random;

import utils.AppUtils;
import utils.KV;

public class MyWidgetBalanceOfPaymentsProviderThree extends AppWidgetProvider {
    /**
     * Suffix that keeps this widget's stored keys apart from the other widget classes, which use
     * 11, 20, 21 and 22.
     */
    private static final String myId = "12";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_balance_of_payments_three);

        AppWidgetUtils.setBg(context, appWidgetManager, appWidgetId, views, myId, R.drawable.appwidget_bg_10, false, false);//背景图片

        List<String> listString = KV.getListString(context, "setAppWidgetData" + myId);
        // Entries are month, expenditure and income; requiring more than two guarantees index 2
        // exists, and otherwise the layout's own texts stay. For example ["5", "120.00", "300.00"]
        // gives "5月支出", "5月收入", "¥120.00" and "¥300.00".
        if (listString.size() > 2) {
            views.setTextViewText(R.id.tv_expenditure_name, listString.get(0) + "月支出");
            views.setTextViewText(R.id.tv_income_name, listString.get(0) + "月收入");
            views.setTextViewText(R.id.tv_expenditure, "¥" + listString.get(1));
            views.setTextViewText(R.id.tv_income, "¥" + listString.get(2));
        }
        // Code 9 is the one jump in this class routes to the month chart; any other code would
        // reach OpenVipActivity.
        views.setOnClickPendingIntent(R.id.rl_open, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 9));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * A random request code keeps the PendingIntents apart, because extras are ignored when
     * Android compares intents: with equal codes, FLAG_UPDATE_CURRENT would overwrite the earlier
     * one's tap extra. Android 12 and later requires an explicit mutability flag, hence
     * FLAG_MUTABLE there.
     */
    public static PendingIntent tapActivityIntent(Context context, Class<? extends Activity> c, int tap) {
        Intent intent = new Intent(context, c);
        //创建新的 Activity 任务栈
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("tap", tap);
        return PendingIntent.getActivity(context, new Random().nextInt(543254), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Code 9 starts OpenAppActivity with router "androidMonthChart", and any other code starts
     * OpenVipActivity. Nothing starts when AppUtils.isFastDoubleClick returns true.
     */
    public static void jump(Context context, int tap) {
        if (AppUtils.isFastDoubleClick()) {
            return;
        }
        Intent intent;
        switch (tap) {

            case 9:
                intent = new Intent(context, OpenAppActivity.class);
                intent.putExtra("router", "androidMonthChart");
                break;
            default:
                intent = new Intent(context, OpenVipActivity.class);
                break;
        }
        context.startActivity(intent);
    }

    /**
     * Carries the month chart route directly instead of a tap code. tap is not read.
     */
    public static PendingIntent getPendingActivityIntent(Context context, Class<? extends Activity> c, int tap) {
        Intent intent = new Intent(context, c);
        //创建新的 Activity 任务栈
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("router", "androidMonthChart");
        return PendingIntent.getActivity(context, new Random().nextInt(543254), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The key has no myId suffix, so every widget class here writes the same setting.
     */
    public static void saveSelect(Context context, boolean isIncome) {
        KV.put(context, "selectIncome", isIncome);
    }

    /**
     * An empty stored array redraws nothing.
     */
    public static void updateAllAppWidget(Context context) {
        int[] ids = KV.getIntArray(context, "id" + myId);
        for (int appWidgetId : ids) {
            updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Stores the ids under the key updateAllAppWidget reads back.
        AppWidgetUtils.cacheIds(context, appWidgetIds, "id" + myId);

        for (int appWidgetId : appWidgetIds)
            updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Android calls onEnabled when the first instance of this provider is placed and
        // onDisabled when the last is removed, so the flag tracks whether any instance exists.
        KV.put(context, "isAddAssembly" + myId, true);
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        KV.put(context, "isAddAssembly" + myId, false);
        super.onDisabled(context);
    }
}
