/*
 * Renders a level meter as a row of equal-width bars on a TextureView. Bars light up in proportion
 * to a value between minValue and maxValue. setValue starts a one-second decelerating animation
 * from the value currently on screen. A thread started when the surface becomes available ticks
 * about every 50 ms and advances the animation. When something changed, it paints the bars into an
 * offscreen bitmap and copies that bitmap to the surface. Destroying the surface clears the thread
 * reference, which ends the loop and releases the Surface.
 */
package com.teldevio.android.app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Hashtable;

public class VenBarGraphMaterialDesign extends TextureView implements Runnable, TextureView.SurfaceTextureListener {

	private SurfaceTexture surfaceTexture;
	// Widok
	private Rect drawBounds = new Rect();
	// Grafika
	private Bitmap bitmap = null;
	
	
	private int barCount = 20;
	/**
	 * Colour changes keyed by bar index. renderBars carries the last colour forward, so the
	 * defaults give red for bars 0-1, yellow for 2-4 and green from 5. Key 0 is read
	 * unconditionally while drawing.
	 */
	private Hashtable<Integer, Integer> barColors = new Hashtable<Integer, Integer>();
	private Thread th;

	private float minValue = 0;
	private float maxValue = 100;
	private float targetValue = 0;
	private float startValue = 0;
	/**
	 * currentValue is what gets drawn; startValue and targetValue are the ends of the running
	 * animation.
	 */
	private float currentValue = 0;

	
	
	
	// Animacje
	private long animStartTime=0;
	private long animEndTime=0;
	private DecelerateInterpolator interpolator;	
	
	/**
	 * Forces one repaint even when the animation has nothing left to advance.
	 */
	private boolean needsRedraw = true;
	private boolean showDividers=false;

	/**
	 * Fills the bitmap behind the bars. setBackgroundColor stores the colour here instead of
	 * calling the View implementation.
	 */
	private int backgroundColor=0xffffffff;
	
	public VenBarGraphMaterialDesign(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
		initDefaults();
		backgroundColor=attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "background", backgroundColor);
	}

	
	/*
	 * Aktualizuje aktualny stan animacji na podstawie czasu
	 */
	private boolean advanceAnimation(){
		// Returns true when currentValue changed. Inside the window it eases by the elapsed
		// fraction. For example, 500 ms into a 0-to-100 animation, DecelerateInterpolator(2) maps
		// 0.5 to 1-(0.5)^4 = 0.9375, giving 93.75. After the window ends it snaps to the target
		// once.
		long time = SystemClock.elapsedRealtime();
		boolean needsRedraw = false;
		if(animEndTime>time){
			float percent = interpolator.getInterpolation((float)(time-animStartTime)/(float)(animEndTime-animStartTime));			
			currentValue = startValue + (targetValue-startValue)*percent;
			needsRedraw=true;
		}else if(currentValue!=targetValue){
			currentValue = targetValue;
			needsRedraw=true;
		}
		return needsRedraw;
		
	}

	
	private void drawBuffer(Canvas canvas) {
		if (bitmap != null && canvas != null) {
			renderBars();
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}
	

	private void renderBars(){
		if (bitmap == null) //Nie ma powierzchni do narysowania
			return;

		Canvas c = new Canvas(bitmap);
		c.drawColor(backgroundColor);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(barColors.get(0));
		Paint pDiv=new Paint();
	
		// Bar width is floored, so leftover pixels stay background. For example, 205 px / 20 bars
		// = 10 px, leaving 5 px.
		int w = (int)Math.floor((float)drawBounds.width()/(float)barCount);
		
		// pos is the value in bar units, and bar i is opaque when pos > i. For example, value 37
		// on 0..100 gives 7.4, which lights bars 0-7.
		float pos=((currentValue-minValue)/(maxValue-minValue))*(float)barCount;
		
		
		for(int i=0;i<barCount;i++){
			if(barColors.containsKey(i))
				p.setColor(barColors.get(i)); 
			
			p.setAlpha(pos>i? 0xff : 0x18);
			int l = w*i;
			// With dividers on, each bar gives up one pixel column and gets a light line on its
			// left edge and a dark line on its right.
			int r = w*(i+1)-(showDividers? 1:0);
			RectF rect = new RectF(l,0,r,drawBounds.height());
		
			c.drawRect(rect, p);
			if(showDividers){
				pDiv.setColor(0x60ffffff);
				c.drawLine(l, drawBounds.top, l, drawBounds.bottom, pDiv);
				pDiv.setColor(0x60000000);
				c.drawLine(r, drawBounds.top, r, drawBounds.bottom, pDiv);
			}
		}
		
	}
	
	private void initDefaults(){


		interpolator = new DecelerateInterpolator(2f);
		
		barColors.put(0, 0xffff0000);
		barColors.put(2, 0xffffff00);
		barColors.put(5, 0xff00ff00);
		

	}

	/**
	 * Non-positive sizes keep the previous bitmap and bounds.
	 */
	private void resizeBuffer(SurfaceTexture st, int w, int h) {
		if (w <= 0 || h <= 0) { 
			return;
		}
		drawBounds = new Rect(0, 0, w, h);

		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

	}
	
	/**
	 * The colour applies from bar pos onward until the next key.
	 */
	public void setBarColor(int pos,int c){
		if(pos>barCount){
			throw new IllegalArgumentException("pos mus be < " + barCount);
		}
		barColors.put(pos, c);
		
	}
	
	public void clearBarColors(){
		barColors.clear();
	}


	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		Log.e("", "onSurfaceTextureAvailable(" + width + "," + height + ")"
				+ toString());
		this.surfaceTexture = surface;
		resizeBuffer(surface, width, height);
		// Starts a new render thread for each available surface. The thread reads surfaceTexture,
		// which is set just above.
		th = new Thread(this);
		th.setDaemon(true);
		th.start();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.e("", "onSurfaceTextureDestroyed()" + toString());
		// Nulling th is the loop's stop signal. Returning true lets the TextureView release the
		// texture.
		this.th = null;
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		Log.e("", "onSurfaceTextureSizeChanged(" + width + "," + height + ")"
				+ toString());
		resizeBuffer(surface, width, height);

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public void run() {
		Surface surf = new Surface(this.surfaceTexture);
		while (th != null) {
			long t = System.currentTimeMillis();
			if(this.getVisibility() != View.VISIBLE) {
				// Do nic nie rob jak nie jesteśmy widoczni
			}
			else if (advanceAnimation() | needsRedraw) { 
				try {
					// Cleared before drawing, so a setValue that arrives mid-frame schedules
					// another frame.
					needsRedraw = false;
					Canvas c = surf.lockCanvas(null);					
					c.drawColor(0xffffffff);
					drawBuffer(c);
					surf.unlockCanvasAndPost(c);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				// Sleeps to the next 50 ms wall-clock boundary. For example, t ending in 1237
				// sleeps 13 ms.
				Thread.sleep(50 - (t % 50));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			surf.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public void setBackgroundColor(int color) {
		backgroundColor=color;
	}
	
	/*
	 * Ustaw wartość wykresu. Uruchomi się animacja od poprzedniej wartości.
	 */
	public void setValue(float v){
		// The value is clamped first, and an unchanged target does not restart the animation.
		// Starting from currentValue makes a change during an animation continue from what is on
		// screen.
		if(v>maxValue) v=maxValue;
		if(v<minValue) v=minValue;
		if(targetValue!=v){
			startValue=currentValue;
			targetValue=v;
			animStartTime=SystemClock.elapsedRealtime();
			animEndTime=animStartTime+1000; //1s na zaktualizowanie
			needsRedraw=true;
		
		}

	}

}
