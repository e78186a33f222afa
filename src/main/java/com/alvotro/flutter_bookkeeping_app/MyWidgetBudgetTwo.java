/*
 * Shows a month's expenditure and remaining budget on a home-screen widget, from two strings
 * stored through KV under "setAppWidgetData21". The budget is shown as money when positive and as
 * an overspend otherwise. onUpdate caches instance ids under "id21" and redraws each one, and
 * updateAllAppWidget reads that cache back. Tapping opens AppWidgetChooseCategoryActivity with tap
 * code 13, which jump maps to the budget route of OpenAppActivity.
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

public class MyWidgetBudgetTwo extends AppWidgetProvider {
    private static final String myId = "21";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_budget_two);

        AppWidgetUtils.setBg(context, appWidgetManager, appWidgetId, views, myId, R.drawable.appwidget_bg_7, false, false);//背景图片

        List<String> listString = KV.getListString(context, "setAppWidgetData" + myId);
        // Prints the raw list to standard output on every redraw.
        System.out.println("数据为：" + listString.toString());
        if (listString.size() > 0) {
            // Entry 0 is shown as it is with a "￥" prefix, while entry 1 goes through the sign
            // check below.
            views.setTextViewText(R.id.tv_expenditure, "￥" + listString.get(0));
            // Double.parseDouble throws on a non-numeric entry. "250" shows "￥250", while "0"
            // shows "超支：0.0" and "-40" shows "超支：40.0".
            if (Double.parseDouble(listString.get(1)) > 0) {
                views.setTextViewText(R.id.tv_budget, "￥" + listString.get(1));
            } else {
                views.setTextViewText(R.id.tv_budget, "超支：" + Math.abs(Double.parseDouble(listString.get(1))));
            }
        }
        // Code 13 is the one jump here routes to the budget screen.
        views.setOnClickPendingIntent(R.id.rl_open, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 13));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public static PendingIntent tapActivityIntent(Context context, Class<? extends Activity> c, int tap) {
        Intent intent = new Intent(context, c);
        //创建新的 Activity 任务栈
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("tap", tap);
        // A random request code keeps the PendingIntents apart, since extras are ignored when
        // Android compares intents and FLAG_UPDATE_CURRENT would otherwise overwrite an earlier
        // tap extra. Android 12 and later requires an explicit mutability flag, hence FLAG_MUTABLE
        // there.
        return PendingIntent.getActivity(context, new Random().nextInt(543254), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Code 13 starts OpenAppActivity with router "androidBudget", and any other code starts
     * OpenVipActivity. Nothing starts when AppUtils.isFastDoubleClick returns true.
     */
    public static void jump(Context context, int tap) {
        if (AppUtils.isFastDoubleClick()) {
            return;
        }
        Intent intent;
        switch (tap) {
            case 13:
                intent = new Intent(context, OpenAppActivity.class);
                intent.putExtra("router", "androidBudget");
                break;
            default:
                intent = new Intent(context, OpenVipActivity.class);
                break;
        }
        context.startActivity(intent);
    }

    /**
     * Carries the budget route directly instead of a tap code. tap is not read.
     */
    public static PendingIntent getPendingActivityIntent(Context context, Class<? extends Activity> c, int tap) {
        Intent intent = new Intent(context, c);
        //创建新的 Activity 任务栈
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("router", "androidBudget");
        return PendingIntent.getActivity(context, new Random().nextInt(543254), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The key has no myId suffix, so every widget class here writes the same setting.
     */
    public static void saveSelect(Context context, boolean isIncome) {
        KV.put(context, "selectIncome", isIncome);
    }

    public static void updateAllAppWidget(Context context) {
        // Reads the ids onUpdate cached; an empty array redraws nothing.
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
        // Android calls onEnabled for the first instance placed and onDisabled after the last is
        // removed, so "isAddAssembly21" tracks whether any instance exists.
        KV.put(context, "isAddAssembly" + myId, true);
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        KV.put(context, "isAddAssembly" + myId, false);
        super.onDisabled(context);
    }
}
