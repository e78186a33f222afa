/*
 * Draws home-screen widget "30", which fills its net-asset, asset and liability texts from the
 * list stored under "setAppWidgetData30" and opens AppWidgetChooseCategoryActivity with tap 16
 * when touched. onUpdate passes the system's instance ids to AppWidgetUtils.cacheIds under "id30"
 * and then redraws each one. updateAllAppWidget redraws whatever ids KV returns for that key, so
 * it reaches only instances that onUpdate has been given. jump turns tap 16 into a launch of
 * OpenAppActivity routed to "androidProperty" and any other tap into OpenVipActivity.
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

import androidx.annotation.NonNull;

import com.rallevel.jizhang.R;

import java.util.List;
import java.util.Random;

import utils.AppUtils;
import utils.KV;

/**
 * 资产查询
 */
public class MyWidgetPropertyOne extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns widget broadcasts into calls to onUpdate, onEnabled, onDisabled and
        // onDeleted, so without this call none of them would run.
        super.onReceive(context, intent);

    }

    //小组件编号
    private static final String myId = "30";


    //更新
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {
        // A new RemoteViews is built on every call and handed over whole, so every text,
        // background and click target has to be set again here.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_property_one);

        //设置背景
        AppWidgetUtils.setBg(context, appWidgetManager, appWidgetId, views, myId, R.drawable.appwidget_bg_2, true, false);

        // Entries are read by position: 0 is net assets, 1 is assets and 2 is liabilities.
        List<String> allMoney = KV.getListString(context, "setAppWidgetData" + myId);
        // When the list is empty, the three texts keep their layout defaults.
        if (allMoney.size() > 0) {
            //设置净资产、资产、负债
            views.setTextViewText(R.id.tv_net_assets, allMoney.get(0));
            views.setTextViewText(R.id.tv_assets, allMoney.get(1));
            views.setTextViewText(R.id.tv_liabilities, allMoney.get(2));
        }


        //点击打开
        views.setOnClickPendingIntent(R.id.rl_open, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 16));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    //跳转到工具页
    public static PendingIntent tapActivityIntent(Context context, Class<? extends Activity> activity, int tap) {
        // Each call draws a request code from 0 to 543253, so buttons that target the same
        // activity usually get separate PendingIntents, and FLAG_UPDATE_CURRENT does not overwrite
        // one button's tap extra with another's. From Android 12 on, a PendingIntent must declare
        // its mutability, which is why FLAG_MUTABLE is added there.
        return PendingIntent.getActivity(context, new Random().nextInt(543254), new Intent(context, activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("tap", tap), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }


    //跳转
    public static void jump(Context context, int tap) {
        // Returns without starting anything when AppUtils.isFastDoubleClick reports a repeated
        // tap.
        if (AppUtils.isFastDoubleClick()) {
            return;
        }
        //打开资产页
        Intent intent;
        // 16 is the value that rl_open sends in updateAppWidget; every other value opens
        // OpenVipActivity.
        if (tap == 16) {
            intent = new Intent(context, OpenAppActivity.class);
            intent.putExtra("router", "androidProperty");
        } else {
            //跳转到vip页面
            intent = new Intent(context, OpenVipActivity.class);
        }
        context.startActivity(intent);
    }

    //获取跳转的意图
    public static PendingIntent getPendingActivityIntent(Context context, Class<? extends Activity> activity, int tap) {
        // Carries the "androidProperty" route instead of a tap extra, so the target activity is
        // given the destination directly.
        Intent intent = new Intent(context, activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("router", "androidProperty");
        return PendingIntent.getActivity(context, new Random().nextInt(543254), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }


    //存储开关状态
    public static void saveSelect(Context context, boolean isIncome) {
        // Writes the same "selectIncome" key that MyWidgetProvider reads to choose between income
        // and expense.
        KV.put(context, "selectIncome", isIncome);
    }

    /**
     * 更新所有的widget
     */
    public static void updateAllAppWidget(Context context) {
        // These ids come from the KV entry that onUpdate fills through AppWidgetUtils.cacheIds.
        int[] ids = KV.getIntArray(context, "id" + myId);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (int appWidgetId : ids) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onUpdate(@NonNull Context context, AppWidgetManager appWidgetManager, @NonNull int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        //缓存小组件id，并逐个更新
        AppWidgetUtils.cacheIds(context, appWidgetIds, "id" + myId);

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(@NonNull Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, @NonNull Bundle newOptions) {
        // A resize reaches only the base class, so the layout is not rebuilt for the new size.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(@NonNull Context context, @NonNull int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(@NonNull Context context) {
        //第一个实例被添加时，记录已添加
        KV.put(context, "isAddAssembly" + myId, true);
        // The key carries myId, so each widget kind keeps its own added flag.
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(@NonNull Context context) {
        //所有实例都被删除时，记录未添加
        KV.put(context, "isAddAssembly" + myId, false);
        super.onDisabled(context);
    }
}
