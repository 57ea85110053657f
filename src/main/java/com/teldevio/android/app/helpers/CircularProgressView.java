/*
 * Shows a value as a filled pie on a white disc inside a ring with the number centred, or as a red
 * disc with an error text. A daemon thread started when the surface becomes available wakes on 50
 * ms boundaries. It redraws only while the animation runs or after a setter raised redrawNeeded.
 * setValue clamps the value and starts a two-second decelerating animation from the value
 * currently shown, and setError keeps the error look until the next setValue. UI-thread setters
 * and the render thread share the value, animation and flag fields.
 */
package com.teldevio.android.app.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.text.DecimalFormat;

import pl.esterownik.android.ecoal.R;

public class CircularProgressView extends TextureView implements Runnable, TextureView.SurfaceTextureListener {

	/**
	 * Also acts as the stop signal: run loops while this field is non-null, and surface
	 * destruction clears it.
	 */
	private Thread renderThread;
	
	private SurfaceTexture surfaceTexture;

	private Paint paint = new Paint();

	private int targetValue = 0;

	private int minValue = 0;

	private int maxValue = 100;
	
	private DecimalFormat formatter = new DecimalFormat("0");

	private boolean hasError = false;

	private String errorText = "E";
	
    private DecelerateInterpolator interpolator;
	
	private RectF viewRect = new RectF();
	
	/**
	 * Null until the surface reports a positive size.
	 */
	private RectF ringBounds;

	private int strokeWidth;
	
    private float animStartValue = 0;
    /**
     * The value actually drawn, which moves toward targetValue during an animation.
     */
    private float currentValue = 0;
    private long animStartTime = 0;
    private long animEndTime = 0;
    
    public CircularProgressView(Context context) {
        super(context);

        setSurfaceTextureListener(this);
        init();
    }
    
    
    private boolean updateAnimation() {
    	long currentTime = SystemClock.elapsedRealtime();
    	
        if (animEndTime > currentTime) {
            // The elapsed fraction of the window is eased by the curve. With factor 2, 1000 ms
            // into 2000 ms gives 1-(1-0.5)^4 = 0.9375 of the way.
            float interpolation = interpolator.getInterpolation((float)(currentTime - animStartTime) / (float)(animEndTime - animStartTime));

        	currentValue = animStartValue + (targetValue - animStartValue) * interpolation;
        	return true;
    	}
    	else if(currentValue != targetValue) {
    		currentValue = targetValue;
    		return true;
    	}
        return false;
    }
    
    
    private void drawProgress(Canvas canvas) {
    	
    	if(hasError) {
    		//Background
	    	paint.setColor(Color.RED);
	    	paint.setStyle(Paint.Style.FILL);
	    	paint.setStrokeWidth(0);
			canvas.drawCircle(ringBounds.centerX(), ringBounds.centerY(), ringBounds.width() / 2, paint);
    	}
    	else {
    		//Background
	    	paint.setColor(Color.WHITE);
	    	paint.setStyle(Paint.Style.FILL);
	    	paint.setStrokeWidth(0);
			canvas.drawCircle(ringBounds.centerX(), ringBounds.centerY(), ringBounds.width() / 2, paint);

			//Progress
			paint.setStyle(Paint.Style.FILL);
	    	paint.setColor(getResources().getColor(R.color.head_background_color));
	    	paint.setStrokeWidth(0);
			// Sweeps 3.6 degrees per unit clockwise from 12 o'clock, so 100 fills the circle and
			// 25 draws a quarter.
			canvas.drawArc(ringBounds, -90, currentValue * 3.6f, true, paint);
		}
    	
    	//Ring
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setColor(getResources().getColor(R.color.head_ring_color));
    	paint.setStrokeWidth(strokeWidth);
		// The ring is stroked after the disc so it covers the disc's edge.
		canvas.drawArc(ringBounds, -90, 360, true, paint);

		String valueText = hasError ? errorText : formatter.format(currentValue);
		
    	//Text
		paint.setStyle(Paint.Style.FILL);
    	// Half-transparent black text.
    	paint.setColor(0x80000000);
    	paint.setFakeBoldText(true);
    	paint.setTextSize(ringBounds.width() / 1.9f);

    	Rect bounds = new Rect();
        paint.getTextBounds(valueText, 0, valueText.length(), bounds);
        
        // Centres the measured glyph bounds, not the baseline, using half the width and height
        // corrected by the bounds' left and bottom offsets.
        canvas.drawText(valueText, ringBounds.centerX() - (bounds.width() / 2f) - bounds.left, ringBounds.centerY() + (bounds.height() / 2f) - bounds.bottom, paint);
    }
    

    private void init() {
        interpolator = new DecelerateInterpolator(2f);

        paint.setAntiAlias(true);

    	Typeface face = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    	paint.setTypeface(face);
    }
    

    private void updateSize(SurfaceTexture surface, int width, int height) {
        // A zero size keeps the previous bounds and stroke.
        if (width > 0 && height > 0) {
	        viewRect = new RectF(0, 0, width, height);
	        
	        strokeWidth = (int)getResources().getDimension(R.dimen.head_ring_width);
	        
	        // Insets the ring by half the stroke, because a stroke straddles its path and would
	        // otherwise be clipped at the view edge.
	        ringBounds = new RectF(0 + strokeWidth / 2, 0 + strokeWidth / 2, viewRect.width() - strokeWidth / 2, viewRect.height() - strokeWidth / 2);
        }
    }

    
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The texture must be stored before the thread starts, because run wraps it in a Surface
        // at once.
        this.surfaceTexture = surface;
        updateSize(surface, width, height);

        renderThread = new Thread(this);
        renderThread.setDaemon(true);
        renderThread.start();
    }
    
    
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Clearing the field ends the render loop at its next check; returning true lets the view
        // release the texture.
        renderThread = null;
    	return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updateSize(surface, width, height);
    }
    
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    
    @Override
    public void run() {
        Canvas canvas;
        Surface surface = new Surface(surfaceTexture);

        while (renderThread != null) {
            try {
            	long time = System.currentTimeMillis();
            	
				if(getVisibility() == View.VISIBLE) {
					// Draws only while animating or when a setter asked for it, so an idle view
					// costs just the wake-ups.
					if(updateAnimation() || redrawNeeded) {
						redrawNeeded = false;
				        canvas = surface.lockCanvas(null);
				        canvas.drawColor(Color.WHITE);
				        
				        drawProgress(canvas);
				        surface.unlockCanvasAndPost(canvas);
					}
				}
				
        		// Sleeps to the next 50 ms wall-clock boundary, so at …23 ms it sleeps 27 ms,
        		// giving at most 20 frames per second.
        		Thread.sleep(50 - (time % 50));
            }
            catch(Exception e) {
            	e.printStackTrace();
            }
        }
        try {
            // The Surface wrapper is released only after the loop has ended.
            surface.release();
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
    }

    
    public void setError(String errorText) {
        hasError = true;
    	this.errorText = errorText;

    	redrawNeeded = true;
    }
    

    /**
     * Starts true so the first frame is drawn even before any value is set.
     */
    private boolean redrawNeeded = true;
    
    public void setValue(int value) {
        // Leaving the error state forces a redraw even when the target is unchanged.
        if(hasError)
            redrawNeeded = true;
        hasError = false;

        if(value > maxValue)
        	value = maxValue;
        
        if(value < minValue)
        	value = minValue;
        
    	if(targetValue != value) {
    		// The animation starts from the value now shown, so a change mid-animation continues
    		// without a jump.
    		this.animStartValue = currentValue;
    		this.targetValue = value;
    		
    		animStartTime = SystemClock.elapsedRealtime();
        	animEndTime = animStartTime + 2000;
        	
        	redrawNeeded = true;
    	}
    }
}
