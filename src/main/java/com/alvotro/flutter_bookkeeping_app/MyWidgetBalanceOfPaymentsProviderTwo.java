/*
 * Shows a picture on a home-screen widget, rebuilt from numeric strings stored through KV under
 * "setAppWidgetData11" with one byte per entry. The "isVip" flag decides whether that content or a
 * separate view is visible. onUpdate caches the instance ids under "id11" and redraws each one,
 * and updateAllAppWidget reads that cache back. Tapping opens AppWidgetChooseCategoryActivity with
 * tap code 21 or 22; jump routes 21 to the month chart and any other code to OpenVipActivity.
 */
package com.alvotro.flutter_bookkeeping_app;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.rallevel.jizhang.R;

import java.util.List;
import java.util.Random;

import utils.AppUtils;
import utils.KV;

/**
 * 收支统计
 */
public class MyWidgetBalanceOfPaymentsProviderTwo extends AppWidgetProvider {
    private static final String myId = "11";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_balance_of_payments_two);

        AppWidgetUtils.setBg(context, appWidgetManager, appWidgetId, views, myId, R.drawable.appwidget_bg_7, true, true);//背景图片

        List<String> array = KV.getListString(context, "setAppWidgetData" + myId);
        // 每个元素是图片的一个字节
        byte[] bytes = new byte[array.size()];
        for (int i = 0; i < array.size(); i++)
            bytes[i] = (byte) Integer.parseInt(array.get(i));

        //如果从数组中获取数据，则可创建如下图片
        if (array.size() > 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks the decoder for 32-bit colour with an alpha channel.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); //从数组加载到位图
            views.setImageViewBitmap(R.id.image, bitmap);
        }

        // The isVip flag picks which of the two views is visible, and the other is set GONE so it
        // takes no space.
        if (KV.getBoolean(context, "isVip")) {
            views.setViewVisibility(R.id.ll_content, View.VISIBLE);
            views.setViewVisibility(R.id.no_vip, View.GONE);
            views.setOnClickPendingIntent(R.id.rl_open, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 7));
        } else {
            views.setViewVisibility(R.id.ll_content, View.GONE);
            views.setViewVisibility(R.id.no_vip, View.VISIBLE);
            views.setOnClickPendingIntent(R.id.rl_open, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 8));
        }

        // jump sends 21 to OpenAppActivity with router "androidMonthChart", while 22 falls to its
        // default, OpenVipActivity.
        int tap = KV.getBoolean(context, "isVip") ? 21 : 22;
        views.setOnClickPendingIntent(R.id.rl_open, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, tap));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * A random request code keeps the PendingIntents apart, since extras are ignored when Android
     * compares intents and FLAG_UPDATE_CURRENT would otherwise overwrite an earlier tap extra.
     * Android 12 and later requires an explicit mutability flag, hence FLAG_MUTABLE there.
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
     * Nothing starts when AppUtils.isFastDoubleClick returns true.
     */
    public static void jump(Context context, int tap) {
        if (AppUtils.isFastDoubleClick()) {
            return;
        }
        Intent intent;
        switch (tap) {
            case 21:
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
        // removed, so "isAddAssembly11" tracks whether any instance exists.
        KV.put(context, "isAddAssembly" + myId, true);
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        KV.put(context, "isAddAssembly" + myId, false);
        super.onDisabled(context);
    }
}
