/*
 * Draws a dial gauge as a custom View: a band along an arc whose length is the value's share of
 * the min to max range, with tick marks, min and max labels and the formatted value with its unit.
 * onMeasure keeps the view twice as wide as it is tall. onSizeChanged calls initDrawing, which
 * builds the arc box and the paints that drawGauge needs, so no drawing can be done before a
 * nonzero size is set. Values go through valueToAngle for drawing; touches map back through
 * touchAngle and angleToValue only when readOnly is false and isPointOnDial accepts the point.
 */
package com.teldevio.android.app.ecoal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import pl.esterownik.android.ecoal.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class Gauge extends View {
    private NumberFormat valueFormat;
    /**
     * Formats the min and max labels; the "0" pattern rounds them to whole numbers.
     */
    private NumberFormat calibrationFormat = new DecimalFormat("0");
    private float min = 0.f;
    private float max = 100.f;
    /**
     * The number of big divisions; tickSmall is the number of small divisions in each, so the
     * defaults give 50 small steps.
     */
    private float tickBig = 5.f;
    private float tickSmall = 10.f;
    /**
     * Degrees covered by the full range; it also sets where the arc starts in drawGauge and how
     * pointOnArc and touchAngle rotate their angles.
     */
    private float sweepAngle = 180.f;
    private String unit = "%";
    private float value = 44.0f;
    private RectF arcBounds;
    private long lastValueTime = 0;
    private Paint valuePaint;
    private Paint calibrationPaint;
    private Paint arcPaint;
    private PointF touchPoint = null;
    /**
     * While true, onTouchEvent returns false at once, so touches pass to other views.
     */
    public boolean readOnly = true;

    private int backgroundColor = 0xffffffff;
    private int arcColor = 0xffff0000;

    /**
     * Set in initDrawing to the width of the square arc box, so every size derived from it scales
     * with the view.
     */
    private float radius = 1.0f;
    private float padding = 0;
    private float arcThickness = 50.0f;

    public Gauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        initValueFormat(context);

        // Only android:padding is read; it shrinks the arc box in initDrawing.
        TypedArray paddingAttrs = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.padding });
        if(paddingAttrs.hasValue(0)) {
            padding = paddingAttrs.getDimensionPixelOffset(0, 0);
        }

        // The background is read as a raw integer attribute in the android namespace, falling back
        // to white.
        backgroundColor = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "background", backgroundColor);

        TypedArray gaugeAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.Gauge);
        arcColor = gaugeAttrs.getColor(R.styleable.Gauge_arcColor, arcColor);
        gaugeAttrs.recycle();
    }

    private void initValueFormat(Context context) {

        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
        // The decimal point is always '.', whatever the device locale.
        dfs.setDecimalSeparator('.');
        // With "0.0", the default value 44 is shown as "44.0" and then followed by the unit.
        valueFormat = new DecimalFormat("0.0", dfs);
    }

    /**
     * Draws each tick as a thin rectangle at the top centre of the arc box, as deep as the band,
     * and rotates copies about the centre; a rotation of minus half the sweep moves the first tick
     * to where the range starts.
     */
    private void drawTicks(Canvas canvas) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0.f);
        paint.setColor(0xffaaaaaa);
        paint.setStyle(Paint.Style.FILL);

        float sx = 0.002f * radius;
        RectF tick = new RectF(arcBounds.centerX() - sx, arcBounds.top, arcBounds.centerX() + sx, arcBounds.top + arcThickness);

        // The defaults give 5 * 10 + 1 = 51 small ticks, 180 / 50 = 3.6 degrees apart, from -90 to
        // +90 degrees, so both ends get a tick.
        for(float i = 0; i <= tickBig * tickSmall; i = i + 1) {
            Path path = new Path();
            path.addRect(tick, Path.Direction.CCW);
            Matrix matrix = new Matrix();
            matrix.postRotate(sweepAngle / (tickBig * tickSmall) * i - sweepAngle / 2, arcBounds.centerX(), arcBounds.centerY());
            path.transform(matrix);
            canvas.drawPath(path, paint);
        }

        // The big ticks are drawn over the small ones, 50 percent wider: 0.006 of the radius
        // instead of 0.004.
        sx = 0.003f * radius;
        tick.set(arcBounds.centerX() - sx, arcBounds.top, arcBounds.centerX() + sx, arcBounds.top + arcThickness);

        // The defaults give 6 big ticks, 36 degrees apart.
        for(float i = 0; i <= tickBig; i = i + 1) {
            Path path = new Path();
            path.addRect(tick, Path.Direction.CCW);
            Matrix matrix = new Matrix();
            matrix.postRotate(sweepAngle / tickBig * i - sweepAngle / 2, arcBounds.centerX(), arcBounds.centerY());
            path.transform(matrix);
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Places the min and max labels at the two ends of the arc. They are pushed inward past the
     * band by its thickness plus 2 percent of the radius and centred on the end point by half the
     * height of a "0".
     */
    private void drawLabels(Canvas canvas) {
        String s;
        PointF p;
        Rect bounds = new Rect();
        calibrationPaint.getTextBounds("0", 0, 1, bounds);

        s = calibrationFormat.format(min);
        p = pointOnArc(valueToAngle(min), arcBounds.width() / 2);
        canvas.drawText(s, p.x + arcThickness + radius * 0.02f, p.y + bounds.height() / 2, calibrationPaint);

        s = calibrationFormat.format(max);
        p = pointOnArc(valueToAngle(max), arcBounds.width() / 2);
        // The max label is also shifted left by its own width, so its right edge sits inside the
        // arc.
        canvas.drawText(s, p.x - arcThickness - radius * 0.02f - calibrationPaint.measureText(s), p.y + bounds.height() / 2, calibrationPaint);
    }

    // The distance is computed but no point is accepted, so touching never sets a value.
    private boolean isPointOnDial(PointF p) {
        double distanceFromCenter = Math.sqrt(Math.pow(arcBounds.centerX() - p.x, 2) + Math.pow(arcBounds.centerY() - p.y, 2));

        return false;
    }

    /**
     * Measures the touch point's angle from the ray that points right from the arc centre, then
     * shifts it by the same offset pointOnArc uses. Example with a 180 sweep: a point straight
     * above the centre gives 90 degrees from the two atan2 terms, then 90 + 90 + 90 = 270, so 360
     * - 270 = 90, the middle of the range.
     */
    private double touchAngle(PointF p) {
        PointF[] linePt = new PointF[3];
        linePt[0] = new PointF(arcBounds.right, arcBounds.centerY());
        linePt[1] = new PointF(arcBounds.centerX(), arcBounds.centerY());
        linePt[2] = p;

        double angleRad = Math.atan2(linePt[0].y - linePt[1].y, linePt[0].x - linePt[1].x)
                - Math.atan2(linePt[2].y - linePt[1].y, linePt[2].x - linePt[1].x);
        double angle = Math.toDegrees(angleRad) + 90 + (360.f - sweepAngle) / 2;

        if (angle < 0)
            return -angle;
        else
            return 360. - angle;
    }

    private double valueToAngle(double value) {
        // Linear map from value to degrees along the arc: with range 0 to 100 and a 180 sweep, 44
        // gives 79.2 degrees.
        return ((value - min) / (max - min)) * sweepAngle;
    }

    /**
     * Turns a gauge angle into a canvas point; adding 90 + (360 - sweep) / 2 makes angle 0 the
     * start of the range. With a 180 sweep, angle 0 becomes 180 degrees, the left end, and angle
     * 180 becomes the right end.
     */
    private PointF pointOnArc(double angle, float radius) {
        PointF result = new PointF();
        double angleRad = Math.toRadians(angle + 90 + (360.f - sweepAngle) / 2);

        result.x = (float) (arcBounds.centerX() + radius * Math.cos(angleRad));
        result.y = (float) (arcBounds.centerY() + radius * Math.sin(angleRad));

        return result;
    }

    private double angleToValue(double angle) {
        // Inverse of valueToAngle: with range 0 to 100 and a 180 sweep, 90 degrees gives 50.
        return (angle / sweepAngle) * (max - min) + min;
    }

    private void initDrawing(int w, int h) {

        Log.d("", "initGraph WxH: " + w + " x " + h);

        if(w <= 0 || h <= 0) return;

        Typeface font = Typeface.create("Helvetica", Typeface.BOLD);

        // The arc box is a square as wide as the view, unless the view is more than twice as wide
        // as it is tall; then its height sets the size, so the upper half of the circle fits.
        radius = w;

        if(w > h * 2)
            radius = h * 2;

        // The band, tick depth and label offsets all use this thickness, one tenth of the box
        // width.
        arcThickness = radius * 0.1f;

        // The square is centred horizontally and inset by twice the padding on each side. With
        // w=300, h=150 and no padding it is (0,0,300,300), so the centre lies on the bottom edge
        // and only the upper half shows.
        arcBounds = new RectF(padding * 2 + ((float) w - radius) / 2, padding * 2 + 0,
                radius + ((float) w - radius) / 2 - padding * 2, radius - padding * 2);

        // Moving the box up by one padding leaves its top one padding below the view's top edge.
        arcBounds.offset(0, -padding);

        valuePaint = new Paint();
        valuePaint.setColor(0xff000000);
        valuePaint.setAntiAlias(true);
        // The value text is a fifth of the arc box height: 60 px for a 300 px box.
        valuePaint.setTextSize(arcBounds.height() * 0.2f);
        valuePaint.setTextScaleX(0.9f);
        valuePaint.setTypeface(font);
        valuePaint.setStyle(Paint.Style.FILL);

        calibrationPaint = new Paint();
        calibrationPaint.setColor(0xff888888);
        calibrationPaint.setAntiAlias(true);
        calibrationPaint.setTextSize(radius * 0.07f);
        calibrationPaint.setTextScaleX(0.9f);
        calibrationPaint.setStyle(Paint.Style.FILL);

        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.FILL);

        arcPaint.setStrokeWidth(2);
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(arcColor);

        // The SOLID blur adds a soft 4 px glow outside the band while keeping its inside opaque.
        arcPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.SOLID));
    }

    protected void drawGauge(Canvas canvas) {
        canvas.drawColor(backgroundColor);

        String s = valueFormat.format(value) + unit;
        // The value text is centred on the arc and its baseline sits one tenth of the radius above
        // the bottom of the view.
        canvas.drawText(s, arcBounds.centerX() - valuePaint.measureText(s) / 2, getHeight() - radius * 0.1f, valuePaint);

        arcPaint.setStrokeWidth(1);
        // The band is an outer arc from sweepAngle degrees, measured clockwise from the 3 o'clock
        // direction, followed by an inner arc, one thickness smaller, traced back. Closing the
        // path turns the two arcs into a filled ring segment. With the defaults it starts at the
        // left and runs clockwise over the top for 79.2 degrees.
        float sweep = (float) valueToAngle(value);
        Path path = new Path();
        path.arcTo(arcBounds, sweepAngle, sweep);
        path.arcTo(new RectF(arcBounds.left + arcThickness, arcBounds.top + arcThickness, arcBounds.right - arcThickness, arcBounds.bottom - arcThickness), sweepAngle + sweep, -sweep);
        path.close();
        canvas.drawPath(path, arcPaint);

        drawTicks(canvas);
        drawLabels(canvas);
    }

    public float getMax() {
        return max;
    }

    public float getMin() {
        return min;
    }

    public float getValue() {
        return value;
    }

    /**
     * A range with min above max is ignored; otherwise the current value is clamped into the new
     * range before redrawing.
     */
    public void setRange(float min, float max) {
        if(min > max) return;

        this.min = min;
        this.max = max;

        if(value > max)
            value = max;

        if(value < min)
            value = min;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGauge(canvas);
    }

    /**
     * The default size is 300 x 150, which AT_MOST limits can only shrink. The result is then
     * forced to a 2:1 ratio. Example: an EXACTLY width of 400 and an AT_MOST height of 500 give a
     * height of 150, and the width then becomes 300.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int chosenWidth = 300;
        int chosenHeight = 150;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if(widthMode == MeasureSpec.EXACTLY) {
            chosenWidth = widthSize;
        } else if(widthMode == MeasureSpec.AT_MOST) {
            chosenWidth = Math.min(300, widthSize);
        }

        if(heightMode == MeasureSpec.EXACTLY) {
            chosenHeight = heightSize;
        } else if(heightMode == MeasureSpec.AT_MOST) {
            chosenHeight = Math.min(150, heightSize);
        }

        // Whichever side is too large for the 2:1 ratio is reduced: a 400 x 300 request becomes
        // 400 x 200.
        if(chosenHeight > chosenWidth / 2) {
            chosenHeight = chosenWidth / 2;
        } else {
            chosenWidth = chosenHeight * 2;
        }

        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size skips initDrawing, so the earlier arc box and paints are kept.
        if(h > 0 && w > 0) {
            initDrawing(w, h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(readOnly)
            return false;

        // A press records the point and can set a value; a drag only moves the stored point and
        // never changes the value.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            touchPoint = new PointF(event.getX(), event.getY());
            if(isPointOnDial(touchPoint)) {
                setValue((float)angleToValue(touchAngle(touchPoint)));
            }
            return true;
        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            touchPoint.x = event.getX();
            touchPoint.y = event.getY();
            return true;
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            return true;
        }

        return false;
    }

    /**
     * Like the value format, it always uses '.' as the decimal point; the new format applies from
     * the next redraw.
     */
    public void setCalibrationFormat(String format) {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
        dfs.setDecimalSeparator('.');
        calibrationFormat = new DecimalFormat(format, dfs);
    }

    /**
     * Neither tick setter calls invalidate, so the new count shows only at the next redraw.
     */
    public void setTickBig(float tickBig) {
        this.tickBig = tickBig;
    }

    public void setTickSmall(float tickSmall) {
        this.tickSmall = tickSmall;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValue(float value) {

        // An unchanged value returns before clamping, so no redraw is requested and lastValueTime
        // is not updated.
        if(value == this.value)
            return;

        // Values outside the range are clamped: with range 0 to 100, 120 is stored as 100.
        if(value > max)
            value = max;

        if(value < min)
            value = min;

        this.value = value;
        lastValueTime = SystemClock.elapsedRealtime();
        invalidate();
    }

    public void setValueFormat(String format) {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
        dfs.setDecimalSeparator('.');
        valueFormat = new DecimalFormat(format, dfs);
    }
}
