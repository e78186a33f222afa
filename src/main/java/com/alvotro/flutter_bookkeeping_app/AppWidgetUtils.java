/*
 * Holds helpers shared by the widget providers. setBg draws a rounded background bitmap sized to
 * one widget instance and puts it into that widget's RemoteViews. The style comes from the list
 * stored under "setAppWidgetColor" plus the provider id: element 0 is a shape index and element 1
 * is an opacity fraction. Drawn bitmaps are reused through AppWidgetLruCache per widget id.
 * cacheIds keeps the union of widget ids seen by a provider, and the providers' updateAllAppWidget
 * later loops over that set to redraw.
 */
package com.alvotro.flutter_bookkeeping_app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.rallevel.jizhang.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import utils.AppWidgetLruCache;
import utils.KV;
import utils.ScreenUtils;

public class AppWidgetUtils {

    /**
     * defaultId is used when no style is stored or the stored index is outside 0–11. isDefaultW
     * and isDefaultH choose the larger fallback sizes for when the host reports no size.
     */
    static void setBg(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, String id, int defaultId, boolean isDefaultW, boolean isDefaultH) {
        Bundle myOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int maxWidth = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        System.out.println("宽高为1：" + maxWidth + "," + maxHeight);
        // A width of 0 means the host gave none, so the fallback is 400 dp with isDefaultW and 200
        // dp without it.
        if (maxWidth == 0) {
            maxWidth = isDefaultW ? 400 : 200;
        }
        int width = ScreenUtils.dipTopx(context, maxWidth);

        // Heights of 15 dp or less count as unset and fall back to 500 dp with isDefaultH,
        // otherwise 200 dp.
        if (maxHeight <= 15) {
            maxHeight = isDefaultH ? 500 : 200;
        }
        int height = ScreenUtils.dipTopx(context, maxHeight);
        // The budget scales with pixel area. For example, 400x200 px gives 400*6*200/1024 = 468 in
        // whatever unit AppWidgetLruCache counts.
        AppWidgetLruCache.INSTANCE.resize(appWidgetId, width * 6 * height / 1024);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        List<String> list = KV.getListString(context, "setAppWidgetColor" + id);
        System.out.println("背景列表为：" + list.toString());
        System.out.println("宽高为：" + width + "," + height);
        // Precondition: a non-empty style list must hold an integer string at index 0 and a
        // decimal string at index 1, because both are parsed below.
        if (list.size() > 0) {
            int shapeId = Integer.parseInt(list.get(0));
            // Indexes 0–11 map to appwidget_bg_1 through appwidget_bg_12, and any other value
            // keeps the caller's defaultId.
            switch (shapeId) {
                case 0:
                    defaultId = R.drawable.appwidget_bg_1;
                    break;
                case 1:
                    defaultId = R.drawable.appwidget_bg_2;
                    break;
                case 2:
                    defaultId = R.drawable.appwidget_bg_3;
                    break;
                case 3:
                    defaultId = R.drawable.appwidget_bg_4;
                    break;
                case 4:
                    defaultId = R.drawable.appwidget_bg_5;
                    break;
                case 5:
                    defaultId = R.drawable.appwidget_bg_6;
                    break;
                case 6:
                    defaultId = R.drawable.appwidget_bg_7;
                    break;
                case 7:
                    defaultId = R.drawable.appwidget_bg_8;
                    break;
                case 8:
                    defaultId = R.drawable.appwidget_bg_9;
                    break;
                case 9:
                    defaultId = R.drawable.appwidget_bg_10;
                    break;
                case 10:
                    defaultId = R.drawable.appwidget_bg_11;
                    break;
                case 11:
                    defaultId = R.drawable.appwidget_bg_12;
                    break;
            }
        }
        // The cache key is per widget id, drawable, stored style and size, so a new shape, opacity
        // or size draws a new bitmap.
        String key = "bgResId" + defaultId + list + width + "x" + height;
        Bitmap cacheBitmap = AppWidgetLruCache.INSTANCE.get(appWidgetId, key);
        if (cacheBitmap == null) {
            // The drawable is decoded only on a cache miss. It is tiled with REPEAT across the
            // bitmap rather than scaled.
            Bitmap shape = BitmapFactory.decodeResource(context.getResources(), defaultId);
            //构造一个使用背景图片作为模板的画笔
            BitmapShader shader = new BitmapShader(shape, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paint.setShader(shader);
            if (list.size() > 0) {
                // Opacity is stored as a fraction. For example, "0.5" gives (int) 127.5 = 127, and
                // "1" gives 255.
                paint.setAlpha((int) (Double.parseDouble(list.get(1)) * 255));
            } else {
                paint.setAlpha(255);
            }
            // ARGB_4444 uses 2 bytes per pixel, half of ARGB_8888, at the cost of colour depth.
            cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(cacheBitmap);
            float dp20 = ScreenUtils.dipTopx(context, 20);
            // A 20 dp corner radius is converted to px, and the bitmap stays transparent outside
            // the rounded rectangle.
            canvas.drawRoundRect(0, 0, width, height, dp20, dp20, paint);
            AppWidgetLruCache.INSTANCE.put(appWidgetId, key, cacheBitmap);
        }
        views.setImageViewBitmap(R.id.imgBg, cacheBitmap);
    }


    /**
     * Merges the new ids into the stored array through a HashSet, so duplicates collapse and the
     * stored order is not kept. This method adds ids but never removes any.
     */
    static void cacheIds(Context context, int[] appWidgetIds, String key) {
        int[] cacheIds = KV.getIntArray(context, key);
        Set<Integer> idSet = new HashSet<>();
        for (int id : cacheIds) {
            idSet.add(id);
        }
        for (int id : appWidgetIds) {
            idSet.add(id);
        }
        int[] newId = new int[idSet.size()];
        int index = 0;
        for (Integer integer : idSet) {
            newId[index] = integer;
            index++;
        }
        KV.put(context, key, newId);
    }

}
