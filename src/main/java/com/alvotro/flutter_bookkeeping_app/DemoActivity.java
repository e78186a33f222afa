/*
 * Defines an empty activity that runs only the base onCreate and sets no content view.
 */
package com.alvotro.flutter_bookkeeping_app;

import android.app.Activity;
import android.os.Bundle;

public class DemoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
