/*
 * onSizeChanged derives the label column, the header row and the cell size from the view's size
 * and font. onDraw and paintAt share that geometry, one to place cells and the other to map a
 * touch back to a day and slot. Touches write selectedValue straight into the WeekSchedule held by
 * the view, which is the object given to setData and returned by getData. lastDay and lastSlot
 * link the points of one gesture, so a drag fills every slot it crosses on a day.
 */
package com.teldevio.android.app.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teldevio.android.app.api.WeekSchedule;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import pl.esterownik.android.ecoal.R;

/**
 * Week grid of a WeekSchedule: one row per day (Monday first), 48 half-hour slots per row.
 * Touching or dragging over the grid sets the touched slots to the selected value.
 */
public class WeeklyTableView extends View {
    /**
     * Edited in place by touches; an empty new schedule until setData is called.
     */
    private WeekSchedule data = new WeekSchedule();
    /**
     * Written into touched slots as is; values outside the colour table are drawn in the colours
     * of 0.
     */
    private int selectedValue = 0;

    // [value][0]: fill colour, [value][1]: border colour
    private int[][] colors = new int[4][2];

    private Paint fillPaint;
    private Paint borderPaint;
    private Paint gridPaint;
    private Paint textPaint;

    private String[] dayNames = new String[7];

    private float labelWidth;
    private float headerHeight;
    private float cellWidth;
    private float cellHeight;

    private int lastDay = -1;
    private int lastSlot = -1;

    public WeeklyTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;

        // Fill colours for values 0 to 3; each border colour is derived from its fill.
        colors[0][0] = getResources().getColor(R.color.bero_temp_o_af);
        colors[1][0] = getResources().getColor(R.color.bero_temp_o_lo);
        colors[2][0] = getResources().getColor(R.color.bero_temp_o_norm);
        colors[3][0] = getResources().getColor(R.color.bero_temp_o_hi);
        for (int i = 0; i < colors.length; i++) {
            colors[i][1] = darker(colors[i][0]);
        }

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1 * density);
        gridPaint.setColor(0xff222222);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xff222222);
        textPaint.setTextSize(11 * density);

        // WeekSchedule row 0 is Monday
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        // getShortWeekdays is indexed by the Calendar day constants, so this order fills dayNames
        // Monday to Sunday with the default locale's short names.
        int[] order = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
        for (int i = 0; i < 7; i++) {
            dayNames[i] = weekdays[order[i]];
        }
    }

    /**
     * Scales each channel to three quarters and returns an opaque colour, e.g. (255, 128, 64)
     * becomes (191, 96, 48).
     */
    private static int darker(int color) {
        return Color.rgb(Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4);
    }

    public WeekSchedule getData() {
        return data;
    }

    public void setData(WeekSchedule data) {
        this.data = data;
        invalidate();
    }

    /**
     * Does not redraw; it only affects later touches.
     */
    public void setSelectedValue(int value) {
        this.selectedValue = value;
    }

    /**
     * Returns the live table, so changes to it show at the next draw.
     */
    public int[][] getColors() {
        return colors;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The label column is as wide as the widest short day name plus half the text size; the
        // header row holds the hour numbers.
        labelWidth = 0;
        for (String name : dayNames) {
            labelWidth = Math.max(labelWidth, textPaint.measureText(name));
        }
        labelWidth += textPaint.getTextSize() / 2;
        headerHeight = textPaint.getTextSize() * 1.5f;

        // E.g. a width of 1000 with no padding and a 40 px label column gives cells 960 / 48 = 20
        // px wide. A view too small for its labels gives zero or negative cells, and onDraw and
        // onTouchEvent then do nothing.
        cellWidth = (w - getPaddingLeft() - getPaddingRight() - labelWidth) / 48.0f;
        cellHeight = (h - getPaddingTop() - getPaddingBottom() - headerHeight) / 7.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (cellWidth <= 0 || cellHeight <= 0) {
            return;
        }

        float left = getPaddingLeft() + labelWidth;
        float top = getPaddingTop() + headerHeight;

        // Hour labels every 3 hours
        for (int hour = 0; hour < 24; hour += 3) {
            // Hour h starts at slot 2h, so its label sits 2 px right of that slot's left edge,
            // with its baseline one text size below the top padding.
            canvas.drawText(Integer.toString(hour), left + hour * 2 * cellWidth + 2,
                    getPaddingTop() + textPaint.getTextSize(), textPaint);
        }

        for (int day = 0; day < 7; day++) {
            float rowTop = top + day * cellHeight;
            canvas.drawText(dayNames[day], getPaddingLeft(),
                    rowTop + cellHeight / 2 - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);

            // Each of rows 0 to 6 is read at slots 0 to 47.
            int[] row = data.getRow(day);
            for (int slot = 0; slot < 48; slot++) {
                int value = row[slot];
                if (value < 0 || value >= colors.length) {
                    value = 0;
                }
                float x = left + slot * cellWidth;
                fillPaint.setColor(colors[value][0]);
                // A fill, then a 1 px border in the darker shade, so neighbouring slots of the
                // same value stay visibly apart.
                canvas.drawRect(x, rowTop, x + cellWidth, rowTop + cellHeight, fillPaint);
                borderPaint.setColor(colors[value][1]);
                canvas.drawRect(x, rowTop, x + cellWidth, rowTop + cellHeight, borderPaint);
            }
        }

        // Day separators and full-hour lines
        for (int day = 0; day <= 7; day++) {
            float y = top + day * cellHeight;
            canvas.drawLine(left, y, left + 48 * cellWidth, y, gridPaint);
        }
        // Vertical lines every three hours, matching the labels, including both outer edges.
        for (int hour = 0; hour <= 24; hour += 3) {
            float x = left + hour * 2 * cellWidth;
            canvas.drawLine(x, top, x, top + 7 * cellHeight, gridPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cellWidth <= 0 || cellHeight <= 0) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture while the finger drags
                    // across the grid.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // A new gesture does not join its first cell to the last cell of the previous one.
                lastDay = -1;
                lastSlot = -1;
                paintAt(event.getX(), event.getY());
                return true;

            case MotionEvent.ACTION_MOVE:
                // Batched intermediate points are painted too, so a fast move skips fewer cells.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    paintAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                paintAt(event.getX(), event.getY());
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastDay = -1;
                lastSlot = -1;
                return true;
        }

        // Other actions, such as extra pointers, go to the default handling.
        return super.onTouchEvent(event);
    }

    private void paintAt(float x, float y) {
        // floor rather than an int cast, so a point just left of or above the grid gives -1 and is
        // rejected instead of landing in slot or day 0. E.g. x = 105 with a 40 px label column and
        // 20 px cells gives (105 - 40) / 20 = 3.25, which is slot 3.
        int slot = (int) Math.floor((x - getPaddingLeft() - labelWidth) / cellWidth);
        int day = (int) Math.floor((y - getPaddingTop() - headerHeight) / cellHeight);

        if (day < 0 || day > 6 || slot < 0 || slot > 47) {
            return;
        }

        // Fill the slots skipped by a fast drag along the same day
        if (day == lastDay && lastSlot >= 0) {
            // A drag from slot 10 to slot 14 on one day sets slots 10 through 14, in either
            // direction.
            for (int s = Math.min(lastSlot, slot); s <= Math.max(lastSlot, slot); s++) {
                data.setValue(day, s, selectedValue);
            }
        } else {
            data.setValue(day, slot, selectedValue);
        }

        // A point outside the grid returns before these are updated, so coming back onto the same
        // day fills across the gap.
        lastDay = day;
        lastSlot = slot;
        invalidate();
    }
}
