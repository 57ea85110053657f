/*
 * Thin TabLayout subclass that layouts can inflate through its two-argument constructor, which
 * passes the attributes on unchanged.
 */
package com.teldevio.android.app.helpers;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

public class CustomTabLayout extends TabLayout {
    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void clearTabs() {
    }
}
