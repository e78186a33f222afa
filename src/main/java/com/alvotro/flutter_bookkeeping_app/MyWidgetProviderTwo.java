/*
 * Draws widget "01", a plus-button widget that reads no stored data and only wires image_add to
 * AppWidgetChooseCategoryActivity with tap 6. onUpdate caches ids under "id01" and redraws them,
 * and updateAllAppWidget redraws from that cache. onEnabled and onDisabled keep the
 * "isAddAssembly01" flag in step with whether any instance exists.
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

import java.util.Random;

import utils.AppUtils;
import utils.KV;

/**
 * 添加小记账
 */
public class MyWidgetProviderTwo extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets the base class route the widget broadcasts on to the lifecycle methods below.
        super.onReceive(context, intent);

    }

    //小组件编号
    private static final String myId = "01";


    //更新
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {
        // Every redraw builds a new RemoteViews, so the background and the image_add click target
        // are set again each time.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_quick_accounting_two);

        //设置背景
        AppWidgetUtils.setBg(context, appWidgetManager, appWidgetId, views, myId, R.drawable.appwidget_bg_5, false, false);

        // Logs to standard output on each redraw.
        System.out.println("进入小组件设置2");


        //点击加号
        views.setOnClickPendingIntent(R.id.image_add, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 6));


        appWidgetManager.updateAppWidget(appWidgetId, views);

    }


    //跳转到工具页
    public static PendingIntent tapActivityIntent(Context context, Class<? extends Activity> activity, int tap) {
        // A random request code usually keeps this PendingIntent from matching another one for the
        // same activity, so the tap extra stays intact; FLAG_MUTABLE is required from Android 12
        // on.
        return PendingIntent.getActivity(context, new Random().nextInt(543254), new Intent(context, activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("tap", tap), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }


    //跳转到记账页面
    public static void jumpAddBook(Context context) {
        // A repeated tap reported by AppUtils.isFastDoubleClick ends the call with nothing
        // started.
        if (AppUtils.isFastDoubleClick()) {
            return;
        }
        //正常记账
        Intent intent = new Intent(context, OpenAppActivity.class);
        // Unlike MyWidgetProvider.jumpAddBook, the route is always expense, whatever
        // "selectIncome" holds.
        intent.putExtra("router", "androidExpenditure");
        context.startActivity(intent);


    }

    //获取跳转的意图
    public static PendingIntent getPendingActivityIntent(Context context, Class<? extends Activity> activity, int tap) {
        // The intent carries only the task flags, with no route and no tap extra.
        Intent intent = new Intent(context, activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(context, new Random().nextInt(543254), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }


    //存储开关状态
    public static void saveSelect(Context context, boolean isIncome) {
        // Writes the "selectIncome" key that MyWidgetProvider reads for its switch.
        KV.put(context, "selectIncome", isIncome);
    }

    /**
     * 更新所有的widget
     */
    public static void updateAllAppWidget(Context context) {
        // Redraws only the ids that onUpdate has cached under "id01".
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
        // Options changes such as a resize go only to the base class.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(@NonNull Context context, @NonNull int[] appWidgetIds) {
        // Deletion reaches only the base class; the "id01" cache is not changed here.
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(@NonNull Context context) {
        //第一个实例被添加时，记录已添加
        KV.put(context, "isAddAssembly" + myId, true);
        // The key ends in "01", so this flag is separate from those of the other widgets.
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(@NonNull Context context) {
        //所有实例都被删除时，记录未添加
        KV.put(context, "isAddAssembly" + myId, false);
        super.onDisabled(context);
    }
}
