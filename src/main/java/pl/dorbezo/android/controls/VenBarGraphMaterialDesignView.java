/*
 * Draws a horizontal bar meter: a row of equal-width bars where the bars below the current value's
 * share of the range are opaque and the rest are faint. onSizeChanged allocates an off-screen
 * bitmap matching the view. onDraw re-renders the bars into that bitmap and copies it onto the
 * canvas. setValue clamps its input to the range and requests a redraw only when the value
 * changes.
 */
package pl.dorbezo.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Hashtable;

public class VenBarGraphMaterialDesignView extends View {

	private Rect bounds = new Rect();
	private Bitmap buffer = null;
    
	private int barCount = 20;
	/**
	 * Maps a bar index to the color that starts at that bar; later bars keep the last color met,
	 * so with initColors bars 0–1 are red, 2–4 yellow and 5 onward green.
	 */
	private Hashtable<Integer, Integer> barColors = new Hashtable<Integer, Integer>();
	
	private float minValue = 0;
	private float maxValue = 100;
	private float value = 0;
	
	private int backgroundColor = Color.WHITE;
	
	
	public VenBarGraphMaterialDesignView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		initColors();

		// Reads the raw android:background attribute as an int, keeping white when it is absent.
		backgroundColor = 
				attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "background", this.backgroundColor);
		
	}

	
	// create bitmap on demand and style - including the dynamic parts (lines)
    private void drawBuffer(Canvas c)
    {
    	if(buffer == null || c == null)
    		return;
    	
    	renderBars();
    	c.drawBitmap(buffer, 0, 0, null);    	
    }
	
    private void renderBars()
    {
    	if(buffer == null)
    		return;
    	
    	Canvas c = new Canvas(buffer);
    	c.drawColor(backgroundColor);
    	
    	Paint paintBar = new Paint();
    	paintBar.setAntiAlias(true);
    	paintBar.setColor(barColors.get(0));
    	
    	Paint paintGrid = new Paint();
    	
    	// draw bars 
    	int barWidth = (int)Math.floor(this.bounds.width() / (float)barCount);
    	// Number of bars to light, e.g. value 50 on a 0–100 range with 20 bars gives 10.0, so bars
    	// 0–9 are opaque and 10–19 faint.
    	float result = (value - minValue)/ (maxValue - minValue) * barCount;
    	
    	for(int i=0; i<barCount; i++)
    	{
    		if(barColors.containsKey(i))
    			paintBar.setColor(barColors.get(i));

    		// Must follow setColor, because setColor also replaces the alpha with the color's own.
    		paintBar.setAlpha(	result > i ? 255 : 24);

    		// With width 410 and 20 bars, barWidth is 20 and bar i spans x from 20i to 20i+19; the
    		// 10 leftover pixels on the right keep the background color.
    		RectF barRect = new RectF(i * barWidth, 0, i * barWidth + barWidth-1, bounds.height());
    		int gridX = i * barWidth;
    		
    		// bar
    		c.drawRect(barRect, paintBar);

    		// bar separator - light
    		paintGrid.setColor(0x60FFFFFF);
    		c.drawLine(gridX, bounds.top, gridX, bounds.bottom, paintGrid);
    		// bar separator - dark
    		gridX += barWidth-1;
    		paintGrid.setColor(0x60000000);
    		c.drawLine(gridX, bounds.top, gridX, bounds.bottom, paintGrid);
    	}	
    }
    

    private void initColors()
    {
    	this.barColors.put(0, Color.RED);
    	this.barColors.put(2, Color.YELLOW);
    	this.barColors.put(5, Color.GREEN);
    }
    
 	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		drawBuffer(canvas);
	}
 
	@Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {	
		super.onSizeChanged(w, h, oldw, oldh);
		    	
		this.bounds = new Rect(0,0,w,h);
		// A zero-sized view gets no bitmap, which makes drawBuffer and renderBars return without
		// drawing.
		this.buffer = w > 0 && h > 0 ? Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) : null;
	}
	
	
	public void setValue(float value)
	{
		if (value > maxValue) value = maxValue;
		if (value < minValue) value = minValue;
	
    	if (this.value != value) 
    	{
    		this.value = value;
    		invalidate();
    	}
	}
}
