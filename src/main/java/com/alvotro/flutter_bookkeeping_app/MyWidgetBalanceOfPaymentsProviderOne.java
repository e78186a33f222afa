/*
 * Drives the widget with provider id "10". It shows an image decoded from byte values stored under
 * "setAppWidgetData10" over the appwidget_bg_2 background. A tap sends code 19 through
 * AppWidgetChooseCategoryActivity back into jump, which opens the app at "androidDayDetail". The
 * dispatcher also routes code 20 here, which opens OpenVipActivity. onUpdate stores ids under
 * "id10" for updateAllAppWidget. Enabling sets a flag and also notifies FlutterUtil.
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
import android.widget.RemoteViews;

import com.rallevel.jizhang.R;

import java.util.List;
import java.util.Random;

import utils.AppUtils;
import utils.FlutterUtil;
import utils.KV;

public class MyWidgetBalanceOfPaymentsProviderOne extends AppWidgetProvider {

    private static final String myId = "10";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_balance_of_payments_one);//实例化RemoteViews

        // Both larger fallbacks apply: 400 dp wide and 500 dp high when the host reports no size.
        AppWidgetUtils.setBg(context, appWidgetManager, appWidgetId, views, myId, R.drawable.appwidget_bg_2, true, true);

        List<String> list = KV.getListString(context, "setAppWidgetData" + myId);

        // Each stored string is cast to its low 8 bits, so "127" stays 127 and "255" becomes -1.
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            bytes[i] = (byte) Integer.parseInt(s);
        }
        // With fewer than two values the image is left unset, since no decodable data is present.
        if (list.size() > 1) {
            BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
            decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            views.setImageViewBitmap(R.id.image, BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOpts));
        }

        // Code 19 is the value that jump maps to the "androidDayDetail" route.
        views.setOnClickPendingIntent(R.id.rl_open, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 19));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public static PendingIntent tapActivityIntent(Context context, Class<? extends Activity> c, int tap) {
        Intent intent = new Intent(context, c);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("tap", tap);
        // The random request code keeps separate builds from usually sharing one PendingIntent,
        // and S and later need the explicit mutability flag.
        return PendingIntent.getActivity(context, new Random().nextInt(543254), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void jump(Context context, int tap) {
        if (AppUtils.isFastDoubleClick()) {
            return;
        }
        Intent intent;
        // Only 19 opens the app route. The dispatcher's other code for this class, 20, opens
        // OpenVipActivity.
        if (tap == 19) {
            intent = new Intent(context, OpenAppActivity.class);
            intent.putExtra("router", "androidDayDetail");
        } else {
            intent = new Intent(context, OpenVipActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * Shares the "selectIncome" key with the other providers' saveSelect.
     */
    public static void saveSelect(Context context, boolean isIncome) {
        KV.put(context, "selectIncome", isIncome);
    }

    public static void updateAllAppWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (int i : KV.getIntArray(context, "id" + myId)) {
            updateAppWidget(context, appWidgetManager, i);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The ids are merged into "id10" before drawing, so updateAllAppWidget covers new
        // instances too.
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
        KV.put(context, "isAddAssembly" + myId, true);
        System.out.println("添加了" + myId + "小组件");
        // Unlike the fourth and fifth balance providers, enabling here also calls
        // FlutterUtil.INSTANCE.addAssembly(). onDisabled has no matching call.
        FlutterUtil.INSTANCE.addAssembly();
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        KV.put(context, "isAddAssembly" + myId, false);
        System.out.println("移除了" + myId + "小组件");
        super.onDisabled(context);
    }

}
