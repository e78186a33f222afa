/*
 * Drives the widget with provider id "14". It shows an image decoded from the byte values stored
 * under "setAppWidgetData14" over the background from AppWidgetUtils.setBg. onUpdate records
 * instance ids under "id14" and redraws each one, and updateAllAppWidget later redraws from that
 * stored set. A tap sends code 23 through AppWidgetChooseCategoryActivity back into jump, which
 * opens the app at the "androidMonthChart" route. onEnabled and onDisabled keep the
 * "isAddAssembly14" flag in step with whether any instance exists.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import utils.AppUtils;
import utils.KV;

public class MyWidgetBalanceOfPaymentsProviderFive extends AppWidgetProvider {

    /**
     * This suffix is used for every KV key of this provider: style, data, id set and enabled flag.
     * The tap code 23 is a separate number.
     */
    private static final String myId = "14";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) throws IOException {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_balance_of_payments_five);//实例化RemoteViews

        // The default background is appwidget_bg_9, with a 400 dp fallback width and a 200 dp
        // fallback height.
        AppWidgetUtils.setBg(context, appWidgetManager, appWidgetId, views, myId, R.drawable.appwidget_bg_9, true, false);

        List<String> list = KV.getListString(context, "setAppWidgetData" + myId);

        // Each stored string is one byte value, and the cast keeps its low 8 bits, so "200" and
        // "-56" both become byte -56.
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            bytes[i] = (byte) Integer.parseInt(s);
        }

        System.out.println("获得的数据2为：" + Arrays.toString(bytes));

        // Decoding needs at least two values. With zero or one, the image view is not set and
        // keeps the layout's own content.
        if (list.size() > 1) {
            BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
            decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            views.setImageViewBitmap(R.id.image, BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOpts));
        }

        views.setOnClickPendingIntent(R.id.rl_open, tapActivityIntent(context, AppWidgetChooseCategoryActivity.class, 23));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Packs the int big-endian. For example, 0x01020304 gives {1, 2, 3, 4}, and -1 gives four 0xFF
     * bytes.
     */
    public static byte[] intToByteArray(int value) {

        byte[] bytes = new byte[Integer.SIZE / 8];
        bytes[0] = (byte) ((value >> 24) & 0xff);
        bytes[1] = (byte) ((value >> 16) & 0xff);
        bytes[2] = (byte) ((value >> 8) & 0xff);
        bytes[3] = (byte) ((value >> 0) & 0xff);

        return bytes;
    }

    public static PendingIntent tapActivityIntent(Context context, Class<? extends Activity> c, int tap) {
        Intent intent = new Intent(context, c);
        // NEW_TASK is required to start an activity from a widget's non-activity context, and
        // CLEAR_TASK clears the target task first.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("tap", tap);
        // A random request code from 0 to 543253 usually yields a distinct PendingIntent instead
        // of overwriting one through FLAG_UPDATE_CURRENT, though two calls can still collide. From
        // Android 12 (S) a mutability flag must be given explicitly.
        return PendingIntent.getActivity(context, new Random().nextInt(543254), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void jump(Context context, int tap) {
        // Rapid repeat taps are dropped before any activity starts.
        if (AppUtils.isFastDoubleClick()) {
            return;
        }
        Intent intent;
        // Only code 23 opens the app with a route. Any other code opens OpenVipActivity.
        if (tap == 23) {
            intent = new Intent(context, OpenAppActivity.class);
            intent.putExtra("router", "androidMonthChart");
        } else {
            intent = new Intent(context, OpenVipActivity.class);

        }
        context.startActivity(intent);
    }

    /**
     * Writes the shared "selectIncome" key, not one suffixed with myId.
     */
    public static void saveSelect(Context context, boolean isIncome) {
        KV.put(context, "selectIncome", isIncome);
    }

    public static void updateAllAppWidget(Context context) throws IOException {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (int i : KV.getIntArray(context, "id" + myId)) {
            updateAppWidget(context, appWidgetManager, i);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The ids are stored before drawing so that updateAllAppWidget can reach these instances
        // later.
        AppWidgetUtils.cacheIds(context, appWidgetIds, "id" + myId);
        for (int appWidgetId : appWidgetIds) {
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            } catch (IOException e) {
                // updateAppWidget declares IOException, but this override cannot throw it, so it
                // is rethrown unchecked.
                throw new RuntimeException(e);
            }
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
        // The platform calls onEnabled when the first instance of this provider is added and
        // onDisabled when the last one is removed.
        KV.put(context, "isAddAssembly" + myId, true);
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        KV.put(context, "isAddAssembly" + myId, false);
        super.onDisabled(context);
    }

}
