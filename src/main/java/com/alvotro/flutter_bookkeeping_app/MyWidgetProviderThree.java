/*
 * Draws widget "02", which shows the expense amount from index 0 and the income amount from index
 * 1 of "setAppWidgetData02", each with a ¥ prefix. The stored "isVip" flag picks the layout: the
 * content block with tap 7 when it is true, or the no_vip block with tap 8 otherwise, both on
 * rl_add. jump maps tap 7 to OpenAppActivity on the "androidExpenditure" route and every other tap
 * to OpenVipActivity. Id caching under "id02", updateAllAppWidget and the "isAddAssembly02" flag
 * follow the same pattern as the other providers.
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
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import com.rallevel.jizhang.R;

import java.util.List;
import java.util.Random;

import utils.AppUtils;
import utils.KV;

/**
 * 本月支出收入
 */
public class MyWidgetProviderThree extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Keeps the base class dispatch to onUpdate, onEnabled, onDisabled and onDeleted.
        super.onReceive(context, intent);

    }


    //小组件编号
    private static final String myId = "02";


    //更新
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {
        // Each redraw builds a complete new RemoteViews, so visibility and the click target must
        // be set on every path below.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_quick_accounting_three);

        //设置背景
        AppWidgetUtils.setBg(context, appWidgetManager, appWidgetId, views, myId, R.drawable.appwidget_bg_11, true, false);

        List<String> allMoney = KV.getListString(context, "setAppWidgetData" + myId);

        // Prints the stored list to standard output on every redraw.
        System.out.println("数据为：" + allMoney.toString());
        // Both amounts need two entries; with fewer, the two texts keep their layout defaults.
        if (allMoney.size() > 1) {
            //支出
            views.setTextViewText(R.id.tv_expenditure, "¥" + allMoney.get(0));
            //收入
            views.setTextViewText(R.id.tv_income, "¥" + allMoney.get(1));


        }


        // The VIP flag is read on every redraw, so a change to it shows only after the widget is
        // redrawn, for example by updateAllAppWidget.
        if (KV.getBoolean(context, "isVip")) {
            //点击添加
            views.setViewVisibility(R.id.ll_content, View.VISIBLE);
            views.setViewVisibility(R.id.no_vip, View.GONE);
            views.setOnClickPendingIntent(R.id.rl_add, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 7));
        } else {
            //无权限
            views.setViewVisibility(R.id.ll_content, View.GONE);
            views.setViewVisibility(R.id.no_vip, View.VISIBLE);
            //跳转
            views.setOnClickPendingIntent(R.id.rl_add, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 8));
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    //跳转到工具页
    public static PendingIntent tapActivityIntent(Context context, Class<? extends Activity> activity, int tap) {
        // A random request code usually gives each PendingIntent its own identity, so its tap
        // extra is kept; Android 12 and later need the explicit FLAG_MUTABLE.
        return PendingIntent.getActivity(context, new Random().nextInt(543254), new Intent(context, activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("tap", tap), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }


    //跳转
    public static void jump(Context context, int tap) {
        // Returns with nothing started when AppUtils.isFastDoubleClick reports a repeated tap.
        if (AppUtils.isFastDoubleClick()) {
            return;
        }
        //正常记账
        if (tap == 7) {
            // Tap 7 comes only from the VIP layout, so this branch opens expense entry; tap 8 and
            // any other value open the VIP page.
            Intent intent = new Intent(context, OpenAppActivity.class);
            intent.putExtra("router", "androidExpenditure");
            context.startActivity(intent);
        } else {
            //跳转到vip页面
            Intent intent = new Intent(context, OpenVipActivity.class);
            context.startActivity(intent);
        }


    }

    //获取跳转的意图
    public static PendingIntent getPendingActivityIntent(Context context, Class<? extends Activity> activity, int tap) {
        // Builds an intent with no route and no tap extra, so the target activity receives only
        // the task flags.
        Intent intent = new Intent(context, activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(context, new Random().nextInt(543254), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }


    //存储开关状态
    public static void saveSelect(Context context, boolean isIncome) {
        // Stores the switch under the same "selectIncome" key that MyWidgetProvider reads.
        KV.put(context, "selectIncome", isIncome);
    }

    /**
     * 更新所有的widget
     */
    public static void updateAllAppWidget(Context context) {
        // Ids come from the "id02" entry that onUpdate fills through AppWidgetUtils.cacheIds.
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
        // A resize reaches only the base class, so the layout is not rebuilt.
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
        // The flag key ends in "02", which keeps this widget's added state apart from the others.
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(@NonNull Context context) {
        //所有实例都被删除时，记录未添加
        KV.put(context, "isAddAssembly" + myId, false);
        super.onDisabled(context);
    }
}
