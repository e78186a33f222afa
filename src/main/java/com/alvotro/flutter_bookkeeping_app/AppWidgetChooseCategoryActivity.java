/*
 * Serves as a pass-through activity that widget taps launch. It reads the "tap" code from its
 * intent and calls the matching provider's static handler, then closes. Each provider builds its
 * PendingIntent with its own code, for example 23 from MyWidgetBalanceOfPaymentsProviderFive, 10
 * from MyWidgetBalanceOfPaymentsProviderFour and 19 from MyWidgetBalanceOfPaymentsProviderOne.
 * Several codes share a handler and pass the code through, so the handler decides what to open.
 */
package com.alvotro.flutter_bookkeeping_app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class AppWidgetChooseCategoryActivity extends Activity {

    public static final String KEY_WIDGET_ID = "widget_id";

    private FrameLayout frameLayout;
    private boolean isShow;

    private int tap = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives 0, which matches no case, so the activity just finishes without
        // calling any handler.
        tap = getIntent().getIntExtra("tap", 0);

        // Paired codes reach one handler, which branches on the value. For example, 10 reaches
        // MyWidgetBalanceOfPaymentsProviderFour.jump and opens OpenAppActivity at
        // "androidTodayTicket", while 11 reaches the same method and opens OpenVipActivity
        // instead.
        switch (tap) {
            case 5:
                MyWidgetProvider.jumpAddBook(this);
                break;
            case 6:
                MyWidgetProviderTwo.jumpAddBook(this);
                break;
            case 7:
                MyWidgetProviderThree.jump(this, 7);
                break;
            case 8:
                MyWidgetProviderThree.jump(this, 8);
                break;
            case 9:
                MyWidgetBalanceOfPaymentsProviderThree.jump(this, 9);
                break;
            case 10:
                MyWidgetBalanceOfPaymentsProviderFour.jump(this, 10);
                break;
            case 11:
                MyWidgetBalanceOfPaymentsProviderFour.jump(this, 11);
                break;
            case 12:
                MyWidgetBudgetOne.jump(this, 12);
                break;
            case 13:
                MyWidgetBudgetTwo.jump(this, 13);
                break;
            case 14:
                MyWidgetBudgetThree.jump(this, 14);
                break;
            case 15:
                MyWidgetBudgetThree.jump(this, 15);
                break;
            case 16:
                MyWidgetPropertyOne.jump(this, 16);
                break;
            case 17:
                MyWidgetPropertyOne.jump(this, 17);
                break;
            case 18:
                MyWidgetPropertyTwo.jump(this, 18);
                break;
            case 19:
                MyWidgetBalanceOfPaymentsProviderOne.jump(this, 19);
                break;
            case 20:
                MyWidgetBalanceOfPaymentsProviderOne.jump(this, 20);
                break;
            case 21:
                MyWidgetBalanceOfPaymentsProviderTwo.jump(this, 21);
                break;
            case 22:
                MyWidgetBalanceOfPaymentsProviderTwo.jump(this, 22);
                break;
            case 23:
                MyWidgetBalanceOfPaymentsProviderFive.jump(this, 23);
                break;
            case 1:
                MyWidgetProvider.showDialog(this, true);
                break;
            case 2:
                // Codes 2 and 3 save the flag before redrawing all widgets, so the redraw runs
                // after the new value is stored.
                MyWidgetProvider.saveSelect(this, false);
                MyWidgetProvider.updateAllAppWidget(this);
                break;
            case 3:
                MyWidgetProvider.saveSelect(this, true);
                MyWidgetProvider.updateAllAppWidget(this);
                break;
            case 4:
                MyWidgetProvider.showDialog(this, false);
                break;
        }

        // This runs for every code, known or not, so the activity closes right after dispatch.
        finish();
    }


}
