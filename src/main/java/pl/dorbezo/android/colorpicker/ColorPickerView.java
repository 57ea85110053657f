/*
 * Shows a square hue ring with a marker at the current hue and a centre disc filled with the
 * current colour. The colour is held as a hue in degrees plus an intensity from 0 to 200. Touches
 * on the ring set the hue, setIntensity sets the intensity, and getColor turns both into a colour.
 * The ring is painted into an offscreen bitmap on each size change, and onDraw copies that bitmap
 * before painting the marker and disc. Listener calls and redraws are posted to a Handler on the
 * creating thread, and onDraw and onTouchEvent need onSizeChanged to have run first.
 */
package pl.dorbezo.android.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    protected OnColorChangedListener listener;

    private Paint circlePaint;
    private Paint ringPaint;

    /**
     * Intensity value (0-200) where first half is color range and second is color to white change range
     */
    private int intensity = 100;
    /**
     * Current hue in degrees [0-360].
     */
    private float hue = 0;

    private RectF wheelBounds;
    private Bitmap buffer;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressWarnings("deprecation")
    private void init(Context context) {

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);

        // The ring paint later draws a shadow layer on a non-text shape, which needs a software
        // layer under hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, ringPaint);

    }

    private Handler handler = new Handler();

    /**
     * The callback runs after the current event finishes, and has no null check, so the listener
     * must be set before any touch or setIntensity call.
     */
    private void notifyListener() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onColorChanged(getColor());
            }
        });
    }

    /**
     * A point counts as on the ring when its distance from the centre exceeds a third of the
     * smaller side of r. With 400-pixel bounds, anything farther than about 133 pixels picks a
     * hue, including points outside the ring's outer edge.
     */
    private boolean isInRing(RectF r, PointF p) {
        // relative to the ring !!!
        double distanceToCenter = Math.sqrt(
                Math.pow(r.centerX() - p.x, 2)
                        + Math.pow(r.centerY() - p.y, 2)
        );

        return distanceToCenter > (Math.min(r.width(), r.height()) / 3.0);
    }

    /**
     * Returns the angle between the rightward reference and the touch, growing clockwise on screen
     * because y points down. A touch straight below the centre gives angle2 = 90° and angle = -90,
     * so it returns 90; straight above returns 270, and straight right returns 360.
     */
    private double angleOf(RectF r, PointF p) {
        // relative to the ring !!!
        PointF center = new PointF(r.centerX(), r.centerY());
        PointF[] points = new PointF[3];
        points[0] = new PointF(r.right, r.centerY());
        points[1] = center;
        points[2] = p;

        double angle1 = Math.atan2(points[0].y - points[1].y,
                points[0].x - points[1].x);
        double angle2 = Math.atan2(points[2].y - points[1].y,
                points[2].x - points[1].x);

        double angle = Math.toDegrees(angle1 - angle2);

        if (angle < 0)
            return -angle;
        else
            return 360 - angle;
    }

    /**
     * Places the angle on the ellipse inscribed in r, clockwise from the right to match angleOf,
     * so 90 lands at bottom centre; coordinates are truncated to whole pixels.
     */
    private Point pointOnRing(RectF r, double angle) {
        Point result = new Point();

        angle *= Math.PI / 180;

        result.x = (int) (r.left + r.width() / 2 + (r.width() / 2 * Math
                .cos(angle)));
        result.y = (int) (r.top + r.height() / 2 + (r.height() / 2 * Math
                .sin(angle)));

        return result;
    }

    public void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Below 100, intensity darkens at full saturation; above 100, it desaturates at full
     * brightness. For example, 50 gives S=1 and V=0.5, and 150 gives S=0.5 and V=1. Intensity 0 is
     * black and 200 is white.
     */
    protected int getColor() {
        float saturation = intensity > 100 ? (200f - intensity) / 100f : 1f;

        float brightness = intensity < 100 ? 1f - (100f - intensity) / 100f : 1f;

        return Color.HSVToColor(new float[]{hue, saturation, brightness});
    }

    /**
     * The pure hue at full saturation and brightness, used as the middle stop of the dialog's
     * intensity gradient.
     */
    protected int getColorV() {
        return Color.HSVToColor(new float[]{hue, 1, 1});
    }

    public int getIntensity() {
        return intensity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(buffer, 0, 0, new Paint());

        circlePaint.setStrokeWidth(1);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(getColor());

        // The marker is a 30-pixel opaque circle with a 50-pixel circle over it. The larger one
        // uses the same colour with alpha cut to 0x80, because HSVToColor returns opaque colours.
        Point p = pointOnRing(wheelBounds, hue);
        canvas.drawOval(new RectF(p.x - 30, p.y - 30, p.x + 30, p.y + 30),
                circlePaint);

        circlePaint.setColor(getColor() & 0x80FFFFFF);
        canvas.drawOval(new RectF(p.x - 50, p.y - 50, p.x + 50, p.y + 50),
                circlePaint);

        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(getColor());
        // The centre disc is inset 120 pixels from each edge and shows the resulting colour.
        canvas.drawOval(new RectF(120, 120, buffer.getWidth() - 120, buffer
                .getHeight() - 120), circlePaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Forces a square using the smaller offered size, whatever the measure-spec mode.
        int size = Math.min(width, height);

        setMeasuredDimension(size, size);

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero or negative size would make createBitmap throw, so no buffer is built then.
        if (h <= 0 || w <= 0)
            return;

        buffer = null;
        System.gc();

        buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // The ring's centreline sits 50 pixels in from each edge. With a 40-pixel stroke the ring
        // spans 30 to 70 pixels from the edge, leaving room for the 20-pixel shadow.
        wheelBounds = new RectF(50, 50, buffer.getWidth() - 50, buffer.getHeight() - 50);

        Canvas bufferCanvas = new Canvas(buffer);

        ringPaint.setStrokeWidth(40);
        ringPaint.setStyle(Paint.Style.STROKE);

        // A white ring with a black shadow is drawn first as a backing. The same arc is then drawn
        // again with the sweep gradient, so only the first pass's shadow shows around it.
        ringPaint.setColor(Color.WHITE);
        ringPaint.setShadowLayer(20f, 0, 0, Color.BLACK);
        bufferCanvas.drawArc(wheelBounds, 0, 360, false, ringPaint);
        ringPaint.clearShadowLayer();

        // Red at both ends closes the sweep without a seam. The null position array spaces the
        // colours evenly at 60-degree steps clockwise from the right, matching HSV hue degrees and
        // angleOf.
        int[] colors = new int[]{Color.RED, Color.YELLOW, Color.GREEN,
                Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
        ringPaint.setShader(new SweepGradient(wheelBounds.centerX(), wheelBounds
                .centerY(), colors, null));

        bufferCanvas.drawArc(wheelBounds, 0, 360, false, ringPaint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PointF p = new PointF(event.getX(), event.getY());
        // Down and move are handled alike; touches in the inner area, and other actions, fall
        // through to the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isInRing(wheelBounds, p)) {
                hue = (float) angleOf(wheelBounds, p);

                notifyListener();
                refresh();
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (isInRing(wheelBounds, p)) {
                hue = (float) angleOf(wheelBounds, p);

                notifyListener();
                refresh();
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Reverses getColor's mapping. Black gives 0. A saturation below 1 gives 200 - S·100, so S=0.5
     * gives 150. Full saturation gives V·100, so V=0.5 gives 50. Values are truncated to int.
     */
    protected void setColor(int c) {
        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);
        hue = hsv[0];

        if (hsv[1] == 0 && hsv[2] == 0)
            intensity = 0;
        else if (hsv[1] < 1)
            intensity = (int) (200 - hsv[1] * 100f);
        else
            intensity = (int) (hsv[2] * 100);

        Log.d("", "Set color: " + c + " intesity: " + intensity + " HSV: "
                + hsv[0] + ", " + hsv[1] + ", " + hsv[2]);

        refresh();
    }

    /**
     * Sets the value without a range check or a redraw; the dialog calls refresh afterwards.
     */
    public void setIntensity(int i) {
        intensity = i;
        notifyListener();
    }

    public interface OnColorChangedListener {
        void onColorChanged(int c);
    }
}
