/*
 * Draws widget "00", a quick-entry widget whose income/expense switch lives in the "selectIncome"
 * flag. updateAppWidget shows the date from index 0 of "setAppWidgetData00" and the amount from
 * index 1 for expense or index 2 for income. It also wires five buttons to
 * AppWidgetChooseCategoryActivity with taps 1 to 5. isShowDialog decides whether the switch dialog
 * is visible and whether the switch sends tap 4 or tap 1. showDialog redraws every cached instance
 * with that choice, while updateAllAppWidget and onUpdate always redraw with the dialog closed.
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
 * 添加小记账
 */
public class MyWidgetProvider extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes the widget broadcasts on to onUpdate, onEnabled, onDisabled and
        // onDeleted.
        super.onReceive(context, intent);

    }

    //小组件编号
    private static final String myId = "00";


    //更新
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId, boolean isShowDialog) {
        // The whole RemoteViews is rebuilt on each call, so the dialog state is not remembered
        // between calls and comes only from isShowDialog.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_quick_accounting_one);

        //设置背景
        AppWidgetUtils.setBg(context, appWidgetManager, appWidgetId, views, myId, R.drawable.appwidget_bg_6, false, false);

        // Example: a stored list of two entries shows the expense amount from index 1, but with
        // selectIncome true the test 2 > 2 fails, and the date, amount and switch texts are all
        // left unchanged.
        List<String> allMoney = KV.getListString(context, "setAppWidgetData" + myId);

        // The texts stay at their layout defaults unless the entry that the switch picks is stored.
        if (allMoney.size() > (KV.getBoolean(context, "selectIncome") ? 2 : 1)) {
            //设置日期
            views.setTextViewText(R.id.tv_time, allMoney.get(0));
            //设置花费的金额
            views.setTextViewText(R.id.tv_money, "¥" + allMoney.get(KV.getBoolean(context, "selectIncome") ? 2 : 1));
            //设置收支类型
            views.setTextViewText(R.id.tv_switch, KV.getBoolean(context, "selectIncome") ? "收入" : "支出");
        }
        // Set outside the size check, so the button label follows the switch even before any
        // amounts are stored.
        views.setTextViewText(R.id.tv_add_bookkeeping, KV.getBoolean(context, "selectIncome") ? "记收入" : "记支出");

        //点击添加
        views.setOnClickPendingIntent(R.id.tv_add_bookkeeping, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 5));
        if (isShowDialog) {
            views.setOnClickPendingIntent(R.id.ll_switch, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 4));

        } else {
            //点击进行转换
            views.setOnClickPendingIntent(R.id.ll_switch, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 1));

        }

        //点击支出
        views.setOnClickPendingIntent(R.id.rl_expenditure, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 2));
        //点击收入
        views.setOnClickPendingIntent(R.id.rl_income, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 3));

        //是否显示弹窗
        views.setViewVisibility(R.id.ll_switch_dialog, isShowDialog ? View.VISIBLE : View.GONE);
        //显示当前选中项
        if (KV.getBoolean(context, "selectIncome")) {
            // Exactly one of the two selection marks is visible, and it matches the label and
            // amount chosen above.
            views.setViewVisibility(R.id.tv_switch_income_select, View.VISIBLE);
            views.setViewVisibility(R.id.tv_switch_expenditure_select, View.GONE);
        } else {
            views.setViewVisibility(R.id.tv_switch_expenditure_select, View.VISIBLE);
            views.setViewVisibility(R.id.tv_switch_income_select, View.GONE);
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    //跳转到工具页
    public static PendingIntent tapActivityIntent(Context context, Class<? extends Activity> activity, int tap) {
        // A random request code usually keeps the five buttons' PendingIntents apart, so each
        // keeps its own tap extra under FLAG_UPDATE_CURRENT; FLAG_MUTABLE is required from Android
        // 12 on.
        return PendingIntent.getActivity(context, new Random().nextInt(543254), new Intent(context, activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("tap", tap), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }


    //跳转到记账页面
    public static void jumpAddBook(Context context) {
        // A repeated tap reported by AppUtils.isFastDoubleClick returns with nothing started.
        if (AppUtils.isFastDoubleClick()) {
            return;
        }
        //正常记账
        Intent intent = new Intent(context, OpenAppActivity.class);
        // The route follows the saved switch: true gives "androidIncome" and anything else gives
        // "androidExpenditure".
        intent.putExtra("router", KV.getBoolean(context, "selectIncome") ? "androidIncome" : "androidExpenditure");
        context.startActivity(intent);
    }

    //获取跳转的意图
    public static PendingIntent getPendingActivityIntent(Context context, Class<? extends Activity> activity, int tap) {
        // Makes the same route choice as jumpAddBook, but wraps it in a PendingIntent that has no
        // tap extra.
        Intent intent = new Intent(context, activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("router", KV.getBoolean(context, "selectIncome") ? "androidIncome" : "androidExpenditure");
        return PendingIntent.getActivity(context, new Random().nextInt(543254), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }


    //存储开关状态
    public static void saveSelect(Context context, boolean isIncome) {
        // Only stores the flag; the widgets show the new side after their next redraw, for example
        // through updateAllAppWidget.
        KV.put(context, "selectIncome", isIncome);
    }

    /**
     * 显示弹窗
     */
    public static void showDialog(Context context, boolean isShowDialog) {
        // When isShowDialog is true, the switch dialog opens on every cached instance and the switch
        // is remapped to tap 4. When false, the dialog closes and the switch goes back to tap 1.
        int[] ids = KV.getIntArray(context, "id" + myId);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (int appWidgetId : ids) {
            updateAppWidget(context, appWidgetManager, appWidgetId, isShowDialog);
        }
    }

    /**
     * 更新所有的widget
     */
    public static void updateAllAppWidget(Context context) {
        // Always redraws with the dialog closed, so calling this while the dialog is open also
        // closes it on every cached instance.
        int[] ids = KV.getIntArray(context, "id" + myId);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (int appWidgetId : ids) {
            updateAppWidget(context, appWidgetManager, appWidgetId, false);
        }
    }

    @Override
    public void onUpdate(@NonNull Context context, AppWidgetManager appWidgetManager, @NonNull int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        //缓存小组件id，并逐个更新
        AppWidgetUtils.cacheIds(context, appWidgetIds, "id" + myId);

        // A system update also closes the dialog, because false is passed for each id.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, false);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(@NonNull Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, @NonNull Bundle newOptions) {
        // A resize goes only to the base class, so the views are not rebuilt.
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
        // The flag key ends in myId, so this widget's added state is kept apart from the others.
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(@NonNull Context context) {
        //所有实例都被删除时，记录未添加
        KV.put(context, "isAddAssembly" + myId, false);
        super.onDisabled(context);
    }
}
