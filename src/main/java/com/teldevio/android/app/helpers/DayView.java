/*
 * Draws one day as 48 half-hour slots in a horizontal bar, where each slot's level picks one of
 * the colors and each run of equal levels becomes a single box. Optionally, every level change is
 * labelled above the bar with its clock time. The setters only store values, so callers follow
 * them with refresh, which posts an invalidate through the handler. The bar rectangle comes from
 * onSizeChanged, using margins sized from the measured text "24".
 */
package com.teldevio.android.app.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.text.DateFormat;
import java.util.Calendar;

import pl.esterownik.android.ecoal.R;

public class DayView extends View {
    private Paint fillPaint;
    private Paint textPaint;
    private Paint smallTextPaint;
    private Paint borderPaint;
    private Rect bounds;
    /**
     * Every entry must be a valid index into colors (0 to 3 by default). All slots start at level
     * 0.
     */
    private int[] levels = new int[48];
    private int[] colors = new int[4];
    private Handler handler;
    private boolean drawHours = true;
    private boolean roundBox = true;

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The Handler binds to the looper of the thread that constructs the view, normally the UI
        // thread during inflation, so refresh can be called from other threads.
        handler = new Handler();

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(1);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xff222222);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
        textPaint.setTypeface(AppUtils.resolveTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL)));

        smallTextPaint = new Paint();
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setStrokeWidth(0);
        smallTextPaint.setStyle(Paint.Style.FILL);
        smallTextPaint.setColor(0xff222222);
        smallTextPaint.setTextSize(10 * getResources().getDisplayMetrics().density);
        smallTextPaint.setTypeface(AppUtils.resolveTypeface(Typeface.create("sans-serif-condensed-light", Typeface.NORMAL)));

        colors[0] = getResources().getColor(R.color.bero_temp_o_af);
        colors[1] = getResources().getColor(R.color.bero_temp_o_lo);
        colors[2] = getResources().getColor(R.color.bero_temp_o_norm);
        colors[3] = getResources().getColor(R.color.bero_temp_o_hi);

        // This runs after textBounds' initializer because field initializers precede the
        // constructor body. The measurement feeds the margins in onSizeChanged.
        textPaint.getTextBounds("24", 0, 2, textBounds);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        borderPaint.setColor(0xff000000);
    }

    private void invalidateView() {
        invalidate();
    }

    private void drawBars(Canvas canvas) {
        fillPaint.setStyle(Paint.Style.FILL);
        // For example, a 480-pixel-wide bar gives 10 pixels per slot.
        float pixelStep = bounds.width() / 48.0f;
        int startX = 0;

        // each run of equal levels becomes one box; 48 half-hour slots per day
        for (int i = 0; i <= 48; i++)
        {
            // The pass at i == 48 flushes the final run. For example, with slots 0–9 at level 0
            // and 10–47 at level 2, boxes are drawn over 0..10 at i=10 and over 10..48 at i=48.
            if (i == 48 || levels[startX] != levels[i]) {
                fillPaint.setColor(colors[levels[startX]]);
                // The float-coordinate drawRoundRect overload exists only from Lollipop, so older
                // devices get square boxes.
                if (roundBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(bounds.left + startX * pixelStep, bounds.top, bounds.left + i * pixelStep, bounds.bottom, 10, 10, fillPaint);
                } else {
                    canvas.drawRect(bounds.left + startX * pixelStep, bounds.top, bounds.left + i * pixelStep, bounds.bottom, fillPaint);
                }
                startX = i;
            }
        }

        if (drawHours) {
            DateFormat fmt = DateFormat.getTimeInstance(DateFormat.SHORT);
            Calendar c = Calendar.getInstance();
            // This gives today's midnight; seconds and milliseconds are left as they are, but they
            // stay under a minute and the short time format hides them.
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);

            float lastTextEnd = 0;
            // Compares slot i with slot i+1, so a label marks the boundary after slot i at
            // (i+1)×30 minutes; a change between slots 9 and 10 gets the time 300 minutes past
            // midnight, 05:00.
            for (int i = 0; i < 47; i++) {
                if (levels[i] != levels[i + 1]) {
                    String text = fmt.format(c.getTimeInMillis() + (1 + i) * 30 * 60 * 1000);
                    // The 12 pixels of padding keep neighbouring labels apart.
                    float textWidth = smallTextPaint.measureText(text) + 12;

                    float textOffset = (1 + i) * pixelStep;
                    // A label is skipped if it would start before the previous label ends;
                    // lastTextEnd starts at 0, so the first label is always drawn.
                    if (bounds.left + textOffset - textWidth / 2 > lastTextEnd) {
                        canvas.drawText(text,
                                bounds.left + textOffset - textWidth / 2,
                                bounds.top + smallTextPaint.ascent() / 2 + smallTextPaint.descent() / 2,
                                smallTextPaint);
                        lastTextEnd = bounds.left + textOffset + textWidth / 2;
                    }
                }
            }
        }
    }

    public void refresh() {
        handler.post(() -> {
            invalidateView();
        });
    }

    private Rect textBounds = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBars(canvas);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (h > 0 && w > 0) {
            // Side margins are half the width of "24" so edge labels fit, the top margin is 1.7
            // times its height for labels, and 20 pixels are left free at the bottom.
            bounds = new Rect(textBounds.width() / 2, (int)((float)textBounds.height() * 1.7f), getWidth() - textBounds.width() / 2, getHeight() - 20);
        }
    }

    /**
     * Keeps the caller's array itself, which needs at least 48 entries; no redraw happens until
     * refresh.
     */
    public void setData(int[] levels) {
        this.levels = levels;
    }

    public void setValues(String[] values) {

    }

    /**
     * The array must cover every level value used in levels.
     */
    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setDrawHours(boolean drawHours) {
        this.drawHours = drawHours;
    }

    public void setRoundBox(boolean roundBox) {
        this.roundBox = roundBox;
    }
}
