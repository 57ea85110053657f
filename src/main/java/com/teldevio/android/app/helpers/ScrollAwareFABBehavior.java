/*
 * CoordinatorLayout behavior that hides the floating action button while content scrolls down and
 * shows it again on scrolling up. Layouts attach it by class name, which needs this (Context,
 * AttributeSet) constructor.
 */
package com.teldevio.android.app.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {

    }
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
            // A positive dyConsumed means the content moved down through the list; the visibility
            // checks avoid repeating hide or show calls.
            if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
                child.hide();
            } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
                child.show();
            }
        }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int axes) {

            // Claiming every vertical nested scroll is what makes onNestedScroll receive those
            // scroll events.
            return axes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(
                    coordinatorLayout, child, directTargetChild, target, axes);
        }
    }
