/*
 * Pans and pinch-zooms the drawable of an ImageView through an image matrix, and reports taps in
 * the drawable's own pixel units. While zoom is 1, onMeasure fits and centres the drawable,
 * recording baseScale and the fitted content size. The touch listener pans with one finger and
 * feeds every event to a ScaleGestureDetector whose ZoomListener scales between minZoom and
 * maxZoom. After each pan or scale, fixTranslation clamps the offset so larger content covers the
 * view and smaller content stays inside it. The matrix, zoom and content size are shared by all
 * these paths.
 */
package com.teldevio.android.app;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView
{
    Matrix matrix;

    /**
     * 0 idle, 1 dragging after a down event, 2 pinching once scaling begins; only 1 lets move
     * events pan.
     */
    int touchMode = 0;
    PointF lastTouch = new PointF();
    PointF downPoint = new PointF();

    float minZoom = 1f;
    float maxZoom = 4f;
    float currentZoom = 1f;
    /**
     * Scale that fitted the drawable in onMeasure; taps divide by it to get back to drawable
     * pixels.
     */
    private float baseScale = 1f;

    ScaleGestureDetector scaleDetector;

    int viewWidth, viewHeight;
    int lastHeight;
    /**
     * Fitted drawable size at zoom 1 in view pixels, multiplied by currentZoom for the displayed
     * size.
     */
    protected float contentWidth, contentHeight;

    /**
     * Copy of the matrix entries, refreshed only by fixTranslation; tap handling reads the
     * translation from it.
     */
    float[] matrixValues;

    private ImageTapListener onImageClickListener;

    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context);
    }

    private void init(Context context)
    {
        super.setClickable(true);

        scaleDetector = new ScaleGestureDetector(context, new ZoomListener());

        matrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(matrix);

        // MATRIX makes the view draw with the matrix passed to setImageMatrix instead of fitting
        // the image itself.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Every event reaches the scale detector first, so a pinch is tracked whatever the
                // switch below does.
                scaleDetector.onTouchEvent(event);

                PointF p = new PointF(event.getX(), event.getY());

                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(p);
                        downPoint.set(lastTouch);
                        touchMode = 1;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if(touchMode == 1)
                        {
                            float dX = p.x - lastTouch.x;
                            float dY = p.y - lastTouch.y;

                            // Panning moves only along an axis where the zoomed content is larger
                            // than the view; otherwise that delta becomes 0.
                            float allowedDx = getAllowedDrag(dX, viewWidth, contentWidth * currentZoom);
                            float allowedDy = getAllowedDrag(dY, viewHeight, contentHeight * currentZoom);

                            matrix.postTranslate(allowedDx, allowedDy);

                            fixTranslation();

                            lastTouch.set(p.x, p.y);
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;

                    case MotionEvent.ACTION_UP:
                        touchMode = 0;

                        // A tap is a release within 3 pixels of the down point on both axes, as
                        // with down at (100, 200) and up at (102, 201).
                        int absX = (int)Math.abs(p.x - downPoint.x);
                        int absY = (int)Math.abs(p.y - downPoint.y);

                        if( absX < 3 && absY < 3 ) {
                            performClick();

                            float transX = matrixValues[Matrix.MTRANS_X];
                            float transY = matrixValues[Matrix.MTRANS_Y];

                            if( onImageClickListener != null) {
                                // Maps back to drawable pixels: with translation 50, zoom 2 and
                                // baseScale 0.5, a tap at x 250 gives (250 - 50) / 2 / 0.5 = 200.
                                onImageClickListener.onImageTap((p.x - transX) / currentZoom / baseScale,
                                        (p.y - transY) / currentZoom / baseScale);
                            }
                        }
                        break;
                }

                setImageMatrix(matrix);
                invalidate();

                // Returning true consumes the event, so later move and up events keep arriving.
                return true;
            }
        });
    }

    /**
     * Reads the current translation, asks getFixDragTrans for a correction per axis and applies
     * it, leaving the matrix alone when both are 0.
     */
    void fixTranslation()
    {
        matrix.getValues(matrixValues);

        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        float fixTransX = getFixDragTrans(transX, viewWidth, contentWidth * currentZoom);
        float fixTransY = getFixDragTrans(transY, viewHeight, contentHeight * currentZoom);

        if(fixTransX != 0f || fixTransY != 0)
        {
            matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        if((lastHeight != viewWidth || lastHeight != viewHeight) && viewWidth != 0 && viewHeight != 0) {
            lastHeight = viewHeight;

            // Fitting happens only at zoom 1, so a remeasure keeps an existing zoom; with no
            // drawable or a zero intrinsic size nothing is set up.
            if (currentZoom == 1){
                Drawable d = getDrawable();

                if (d == null || d.getIntrinsicWidth() == 0 || d.getIntrinsicHeight() == 0)
                    return;

                int bmWidth = d.getIntrinsicWidth();
                int bmHeight = d.getIntrinsicHeight();

                float scaleX = (float) viewWidth / (float) bmWidth;
                float scaleY = (float) viewHeight / (float) bmHeight;
                // The smaller ratio keeps the whole drawable visible: a 1000 by 800 view and a 500
                // by 500 bitmap give ratios 2 and 1.6, so scale 1.6 and an 800 by 800 image.
                float scale = Math.min(scaleX, scaleY);
                matrix.setScale(scale, scale);
                baseScale = scale;

                // Center the image
                float redundantYSpace = (viewHeight - (scale * bmHeight));
                // Half the spare space on each side centres it: (1000 - 800) / 2 = 100 across and
                // 0 down, so contentWidth and contentHeight both become 800.
                float redundantXSpace = (viewWidth - (scale * bmWidth));
                redundantYSpace /= (2);
                redundantXSpace /= (2);

                matrix.postTranslate(redundantXSpace, redundantYSpace);

                contentWidth = viewWidth - (2 * redundantXSpace );
                contentHeight = viewHeight - (2 * redundantYSpace);
                setImageMatrix(matrix);
            }

            fixTranslation();
        }
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    public void setOnImageClickListener(ImageTapListener listener) {
        onImageClickListener = listener;
    }

    float getAllowedDrag(float trans, float viewSize, float contentSize)
    {
        if(contentSize <= viewSize)
        {
            return 0;
        }
        else
        {
            return trans;
        }
    }

    /**
     * Returns the offset that brings trans into its allowed range. Smaller content may sit
     * anywhere from 0 to viewSize - contentSize. Larger content must cover the view, from viewSize
     * - contentSize to 0, so with view 1000 and content 1500 a trans of 20 yields -20 and -600
     * yields 100.
     */
    float getFixDragTrans(float trans, float viewSize, float contentSize)
    {
        float minTrans, maxTrans;
        if(contentSize <= viewSize)
        {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        }
        else
        {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if(trans < minTrans)
        {
            return -trans + minTrans;
        }
        else if(trans > maxTrans)
        {
            return -trans + maxTrans;
        }
        else
        {
            return 0;
        }
    }

    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            float deltaScale = detector.getScaleFactor();
            float previousZoom = currentZoom;

            // The factor is applied and clamped, and deltaScale is recomputed so the matrix lands
            // on the bound: zoom 3.5 times 1.2 gives 4.2, clamped to 4 with delta 4 / 3.5.
            currentZoom = currentZoom * deltaScale;

            if(currentZoom > maxZoom)
            {
                currentZoom = maxZoom;
                deltaScale = maxZoom / previousZoom;
            }
            else if(currentZoom < minZoom)
            {
                currentZoom = minZoom;
                deltaScale = minZoom / previousZoom;
            }

            // While the zoomed content fits the view on either axis, scaling pivots on the view
            // centre; otherwise it follows the pinch focus.
            if(contentWidth * currentZoom <= viewWidth || contentHeight * currentZoom <= viewHeight)
            {
                matrix.postScale(deltaScale, deltaScale, viewWidth / 2, viewHeight / 2);
            }
            else
            {
                matrix.postScale(deltaScale, deltaScale, detector.getFocusX(), detector.getFocusY());
            }

            fixTranslation();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector){
            // Stops one-finger panning until the next down event resets the mode.
            touchMode = 2;
            return true;
        }
    }

    /**
     * Receives tap positions already converted to the drawable's intrinsic pixel units.
     */
    public interface ImageTapListener {
        void onImageTap(float x, float y);
    }
}
