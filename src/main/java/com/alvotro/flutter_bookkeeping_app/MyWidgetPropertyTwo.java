/*
 * Draws widget "31", a single-value asset widget that shows only entry 0 of "setAppWidgetData31"
 * and opens AppWidgetChooseCategoryActivity with tap 18 when touched. Its caching and lifecycle
 * flow match MyWidgetPropertyOne, with "31" in every key. onUpdate caches ids under "id31" and
 * redraws them, updateAllAppWidget redraws from that cache, and onEnabled and onDisabled set
 * "isAddAssembly31". jump sends tap 18 to the "androidProperty" route of OpenAppActivity and sends
 * every other tap to OpenVipActivity.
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
public class MyWidgetPropertyTwo extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Needed so that the base class still dispatches the update, enable, disable and delete
        // broadcasts to the methods below.
        super.onReceive(context, intent);

    }

    //小组件编号
    private static final String myId = "31";


    //更新
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {
        // A fresh RemoteViews replaces the whole widget content, so the background, text and click
        // target are all set again on each redraw.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_property_two);

        //设置背景
        AppWidgetUtils.setBg(context, appWidgetManager, appWidgetId, views, myId, R.drawable.appwidget_bg_9, false, false);

        List<String> allMoney = KV.getListString(context, "setAppWidgetData" + myId);
        // Only entry 0 is used; when the list is empty, the net-asset text keeps its layout
        // default.
        if (allMoney.size() > 0) {
            //设置净资产
            views.setTextViewText(R.id.tv_net_assets, allMoney.get(0));
        }


        //点击打开
        views.setOnClickPendingIntent(R.id.rl_open, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 18));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    //跳转到工具页
    public static PendingIntent tapActivityIntent(Context context, Class<? extends Activity> activity, int tap) {
        // A random request code keeps PendingIntents for the same activity apart in most cases, so
        // their tap extras are not overwritten; Android 12 and later also require the explicit
        // FLAG_MUTABLE.
        return PendingIntent.getActivity(context, new Random().nextInt(543254), new Intent(context, activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("tap", tap), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }


    //跳转
    public static void jump(Context context, int tap) {
        // A repeated tap reported by AppUtils.isFastDoubleClick ends the call with nothing
        // started.
        if (AppUtils.isFastDoubleClick()) {
            return;
        }
        //打开资产页
        Intent intent;
        // 18 is the value that rl_open sends above; any other value opens the VIP page.
        if (tap == 18) {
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
        // The "androidProperty" route travels in the intent itself, and no tap extra is added.
        Intent intent = new Intent(context, activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("router", "androidProperty");
        return PendingIntent.getActivity(context, new Random().nextInt(543254), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }


    //存储开关状态
    public static void saveSelect(Context context, boolean isIncome) {
        // Stores the switch under the "selectIncome" key that MyWidgetProvider reads.
        KV.put(context, "selectIncome", isIncome);
    }

    /**
     * 更新所有的widget
     */
    public static void updateAllAppWidget(Context context) {
        // Ids are read from the "id31" entry that onUpdate fills, so this redraws only instances
        // that onUpdate has already seen.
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

        // Only the ids in this broadcast are redrawn here.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(@NonNull Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, @NonNull Bundle newOptions) {
        // Options changes such as a resize go only to the base class, and the views are not
        // rebuilt.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(@NonNull Context context, @NonNull int[] appWidgetIds) {
        // Deletion reaches only the base class; the ids cached under "id31" are not changed here.
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(@NonNull Context context) {
        //第一个实例被添加时，记录已添加
        KV.put(context, "isAddAssembly" + myId, true);
        // The flag key ends in "31", so it is separate from the flags of the other widgets.
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(@NonNull Context context) {
        //所有实例都被删除时，记录未添加
        KV.put(context, "isAddAssembly" + myId, false);
        super.onDisabled(context);
    }
}
