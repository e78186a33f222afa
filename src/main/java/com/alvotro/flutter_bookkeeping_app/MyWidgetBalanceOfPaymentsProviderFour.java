/*
 * Drives the widget with provider id "13". It shows one stored amount as "￥" plus the first string
 * under "setAppWidgetData13", over the shared background. onUpdate records ids under "id13" for
 * updateAllAppWidget. A tap sends code 10 through AppWidgetChooseCategoryActivity back into jump,
 * which opens the app at "androidTodayTicket". getPendingActivityIntent instead builds an intent
 * that carries the route directly.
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

public class MyWidgetBalanceOfPaymentsProviderFour extends AppWidgetProvider {

    private static final String myId = "13";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_balance_of_payments_four);//实例化RemoteViews

        // The default background is appwidget_bg_6, with the 200 dp fallback for both width and
        // height.
        AppWidgetUtils.setBg(context, appWidgetManager, appWidgetId, views, myId, R.drawable.appwidget_bg_6, false, false);

        List<String> list = KV.getListString(context, "setAppWidgetData" + myId);

        System.out.println("数据为：" + list.toString());

        // Empty data leaves the layout's own text, and entries after the first are ignored.
        if (list.size() > 0) {
            views.setTextViewText(R.id.tv_today_expenditure, "￥" + list.get(0));

        }

        // Code 10 is the value that jump turns into the app-opening route.
        views.setOnClickPendingIntent(R.id.rl_open, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 10));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * The "tap" extra is the value AppWidgetChooseCategoryActivity switches on to pick a handler.
     */
    public static PendingIntent tapActivityIntent(Context context, Class<? extends Activity> c, int tap) {
        Intent intent = new Intent(context, c);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("tap", tap);
        return PendingIntent.getActivity(context, new Random().nextInt(543254), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void jump(Context context, int tap) {
        if (AppUtils.isFastDoubleClick()) {
            return;
        }
        Intent intent;
        // The dispatcher routes both 10 and 11 here. Code 10 opens the route, and 11 opens
        // OpenVipActivity.
        if (tap == 10) {
            intent = new Intent(context, OpenAppActivity.class);
            intent.putExtra("router", "androidTodayTicket");
        } else {
            intent = new Intent(context, OpenVipActivity.class);

        }
        context.startActivity(intent);
    }

    /**
     * Puts the "router" extra on the intent for activity c directly, with no tap code, so the
     * dispatcher is skipped. The tap argument is not read.
     */
    public static PendingIntent getPendingActivityIntent(Context context, Class<? extends Activity> c, int tap) {
        Intent intent = new Intent(context, c);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("router", "androidTodayTicket");

        return PendingIntent.getActivity(context, new Random().nextInt(543254), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void saveSelect(Context context, boolean isIncome) {
        KV.put(context, "selectIncome", isIncome);
    }

    /**
     * Redraws every id stored under "id13" by onUpdate, each through the same updateAppWidget
     * path.
     */
    public static void updateAllAppWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (int i : KV.getIntArray(context, "id" + myId)) {
            updateAppWidget(context, appWidgetManager, i);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        AppWidgetUtils.cacheIds(context, appWidgetIds, "id" + myId);
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }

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
        // Records whether any instance of this provider exists, under "isAddAssembly13".
        KV.put(context, "isAddAssembly" + myId, true);
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        KV.put(context, "isAddAssembly" + myId, false);
        super.onDisabled(context);
    }

}
