/*
 * Activity that shows activity_widget_dialog with no title bar.
 */
package com.teldevio.android.app.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import pl.esterownik.android.ecoal.R;

/**
 * This class just creates a cutted activity.
 */

public class WidgetDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_widget_dialog);
    }
}
