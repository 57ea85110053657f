/*
 * Base activity for screens that use the support action bar, with helpers to install a Toolbar and
 * to set a title converted by AppUtils.toSpannable.
 */
package com.teldevio.android.app.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.teldevio.android.app.helpers.AppUtils;

/**
 * Base activity with helpers for the support action bar.
 */
public class ToolbarActivity extends AppCompatActivity {
	
    /**
     * Set up the {@link Toolbar}.
     */
    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
    
	public void setActionBarTitle(String title) {
		// Does nothing when no support action bar exists, so callers don't need to check.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(AppUtils.toSpannable(title));
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar();
    }


}
