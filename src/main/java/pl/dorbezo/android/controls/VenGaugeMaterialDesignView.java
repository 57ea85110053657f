/*
 * Draws a dial gauge whose scale spans sweepAngle degrees centred on straight up. The dial shows
 * colored band arcs, minor and major tick marks with numeric labels, a needle at the current
 * value, and a disc carrying the formatted value and unit. onSizeChanged calls initGraph, which
 * computes the square dial rectangles and creates the paints that drawGauge relies on, so nothing
 * can be drawn before the view has a non-zero size. onMeasure derives the height from the width
 * and sweep so only the swept part of the circle is laid out. setValue clamps into the min–max
 * range before redrawing, and valueToAngle plus polarToPoint turn values into canvas positions.
 */
package pl.dorbezo.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VenGaugeMaterialDesignView extends View {
	private RectF dialBounds; // dial square
	private RectF arcBounds;  // color arc
	private RectF ringBounds; // calibration marks ring
	private RectF pointerBounds; // point of attachment for the pointer
	private Paint tickPaint; // calibration marks paint
	private Paint textPaint; // text elements paint
	private Paint arcPaint;	// color arc paint
		
	private NumberFormat valueFormat; // value format
	private NumberFormat calibrationFormat = new DecimalFormat("0"); // calibration labels format
		
    private float minValue = 0; // min dial calibration mark
    private float maxValue = 100; // max dial calibration mark
	
    /**
     * Acts as the number of major intervals: drawTicks draws majorTickStep+1 major marks and
     * labels, 11 with the default.
     */
    private float majorTickStep = 10; // number of great tick
    /**
     * Acts as minor intervals per major interval; the product with majorTickStep is the number of
     * minor intervals over the whole sweep.
     */
    private float minorTickStep = 10; // number of small tick in a segment
    
    private float sweepAngle = 180; // arrow's oscillation angle (corner of arc)
    
    private String unit = "%"; // unit symbol

	private float value = 44;  // pointer value
			
	private long lastUpdateTime = 0;
    private PointF touchPoint = null;
	
	private List<ColorBand> colorBands; // color arc bands

	public boolean readOnly = true;
	private int backgroundColor = Color.BLACK; 	// the background color
	private int arcColor = Color.RED;			// default arc color
	private int needleColor = Color.WHITE;	 	// default pointer color
	
	/**
	 * Set to twice the view height in initGraph and used only to size the tick width.
	 */
	private float scaleFactor = 1; 				// factor used to scale graphics
	private float padding = 0;	
	
	public VenGaugeMaterialDesignView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		DecimalFormatSymbols symbols;
		
		this.colorBands = new ArrayList<ColorBand>();
		
		symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator('.');
		// Forcing '.' as the separator keeps output like "44.0" the same in every locale; the
		// default value then shows as "44.0%".
		this.valueFormat = new DecimalFormat("0.0",symbols);
		        
        readAttributes(context, attrs);
	}

	private void readAttributes(Context c, AttributeSet attrs)
	{
        if(attrs == null)
        	return;
        
        // android:padding is read as a pixel offset and later inset on all four sides of the dial
        // square.
        TypedArray typedArray = c.obtainStyledAttributes(attrs, new int[] { android.R.attr.padding });
        
        if (typedArray.hasValue(0)) 
        {
        	this.padding = typedArray.getDimensionPixelOffset(0, 0);
        }

        
        backgroundColor = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "background", backgroundColor);
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.Gauge);
		this.arcColor = arr.getColor(R.styleable.Gauge_arcColor, this.arcColor);
		this.sweepAngle = arr.getFloat(R.styleable.Gauge_sweepAngle, this.sweepAngle);
		// needleColor falls back to arcColor, not to its own white default, when the attribute is
		// absent.
		this.needleColor = arr.getColor(R.styleable.Gauge_needleColor, this.arcColor);
		arr.recycle();

	}
	
	private void drawTicks(Canvas canvas)
	{
		// Half-width of each tick: with a view height of 150, scaleFactor is 300, giving 0.9 px on
		// each side of the centre line.
		float tickW = scaleFactor * 0.003f;
		// Masking with 0xD0FFFFFF keeps the RGB but lowers the alpha byte, e.g. an opaque needle
		// color becomes about 82% opaque.
		tickPaint.setColor(needleColor & 0xD0FFFFFF);
		
		Paint pathPaint = new Paint();
		pathPaint.setAntiAlias(true);
		pathPaint.setStrokeWidth(0);
		pathPaint.setColor(tickPaint.getColor());
		pathPaint.setStyle(Paint.Style.FILL);


		
		// A vertical bar above the centre, from the ring top halfway down to pointerBounds.top;
		// rotated copies around the dial centre place each minor mark.
		RectF rectTickSmall = new RectF(
				dialBounds.centerX()-tickW,
				ringBounds.top,
				dialBounds.centerX()+tickW,
				pointerBounds.top - ((pointerBounds.top - ringBounds.top)/2));

		// With the defaults 10×10 this draws 101 minor marks, 1.8° apart for a 180° sweep, the
		// first rotated −90° from straight up.
		for(float f = 0; f<=majorTickStep*minorTickStep; f++)
		{
			Path path = new Path();			
			path.addRect(rectTickSmall, Path.Direction.CCW);
			Matrix matrix = new Matrix();
			matrix.postRotate(sweepAngle/(majorTickStep*minorTickStep) * f - sweepAngle/2.0f, dialBounds.centerX(), dialBounds.centerY());
			path.transform(matrix);
			canvas.drawPath(path, pathPaint);
		}		
	
		// Draw larger ticks
		RectF rectTick = new RectF(
				dialBounds.centerX()-tickW,
				ringBounds.top,
				dialBounds.centerX()+tickW,
				pointerBounds.top);

		// Major marks reach down to pointerBounds.top, so they are longer, and are drawn every
		// sweep/majorTickStep degrees, 18° with the defaults, over the minor ones.
		for(float f = 0; f<=majorTickStep; f++)
		{
			Path path = new Path();			
			path.addRect(rectTick, Path.Direction.CCW);
			Matrix matrix = new Matrix();
			matrix.postRotate(sweepAngle/majorTickStep * f - sweepAngle/2.0f, dialBounds.centerX(), dialBounds.centerY());
			path.transform(matrix);
			canvas.drawPath(path, pathPaint);
		}		
		
		// Draw calibration labels
		for(float f = 0; f<=majorTickStep; f++)
		{
			// Label value for mark f, e.g. 0, 10, … 100 for a 0–100 range with 10 intervals.
			float value = minValue + (maxValue - minValue)/majorTickStep * f;
			String text = calibrationFormat.format(value);
			PointF p = polarToPoint(valueToAngle(value), pointerBounds.width()/2.0f - dialBounds.width() * 0.07f);
			// Centres the text horizontally by its measured width and vertically by half of ascent
			// plus descent around the polar point.
			canvas.drawText(text, p.x - tickPaint.measureText(text)/2, p.y - (tickPaint.descent() + tickPaint.ascent())/2, tickPaint);
		}
	}

	private void drawBands(Canvas canvas, List<ColorBand> colorBands)
	{
		for(int i = 0; i < this.colorBands.size(); i++)
		{
			ColorBand band = this.colorBands.get(i);
			arcPaint.setColor(band.color);
			// Band ends are clamped to min and max, then converted to canvas angles; drawArc gets
			// the start angle and the signed sweep between the two.
			float startValue = (float)valueToAngle(Math.max(minValue, band.start));
			float endValue = (float)valueToAngle(Math.min(maxValue, band.end));
	    	canvas.drawArc(arcBounds, startValue, endValue - startValue, false, arcPaint);		
		}
	}

	private void drawNeedle(Canvas canvas)
	{ // Needle
		// The needle is drawn only inside the range; a NaN value fails both comparisons and skips
		// it.
		if (this.value >= this.minValue && this.value <= this.maxValue) 
		{
			setLayerType(View.LAYER_TYPE_SOFTWARE, textPaint);
			textPaint.setColor(needleColor);
			textPaint.setStyle(Style.FILL);
			
			float side = dialBounds.width() * 0.03f;
	    

			// Builds the needle pointing straight up: a thin tip at pointerBounds.top joined to a
			// diamond of half-width side around the centre.
			Path path = new Path(); // origin
			path.moveTo(dialBounds.centerX() - side/10.0f, pointerBounds.top);
			path.lineTo(dialBounds.centerX() + side/10.0f, pointerBounds.top);
			path.lineTo(dialBounds.centerX() + side, dialBounds.centerY());
			path.lineTo(dialBounds.centerX(), dialBounds.centerY() + side);
			path.lineTo(dialBounds.centerX() - side, dialBounds.centerY());
			path.close();

			Matrix matrix = new Matrix();
				// valueToAngle gives −90 for the mid value, so adding 90 leaves the upward needle
				// unrotated there; for a 180° sweep the minimum gives −180 + 90 = −90, pointing
				// left.
				matrix.postRotate((float) valueToAngle(value) + 90,	dialBounds.centerX(), dialBounds.centerY());
			path.transform(matrix);
			
			textPaint.setColor(needleColor);
			textPaint.setMaskFilter(null);
			canvas.drawPath(path, textPaint);
			
		}
		
		// Draw pointer
		// pointer text offset
		int offset = (int) (6 * getResources().getDisplayMetrics().density);

		// pointer  text background dimension
		android.graphics.Rect bounds = new android.graphics.Rect();

		this.textPaint.setStyle(Style.FILL);

		this.textPaint.setColor(this.needleColor);

		String text = this.valueFormat.format(this.value) + this.unit;
		this.textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Moves the text bounds so the string is centred on the dial centre; ascent is negative,
		// so the vertical term places the baseline half the text height below the centre.
		bounds.offset(
				(int) (dialBounds.centerX() - bounds.width() / 2.0f), 
				(int) (dialBounds.centerY() - (this.textPaint.descent() + this.textPaint.ascent()) / 2.0f)
		);
		bounds.left -= offset;
		bounds.right += offset;
		bounds.top -= offset;
		bounds.bottom += offset;

		// Disc of radius one fifth of the dial width, in the needle color, drawn behind the value
		// text.
		canvas.drawCircle(
				dialBounds.centerX(),
				dialBounds.centerY(),
				dialBounds.width()/5.0f,
				textPaint
		);
		
		if (!Float.isNaN(this.value)) 
		{
			this.textPaint.setColor(Color.WHITE);
			// Adding and removing offset undoes the 6 dp padding, so the text lands at the centred
			// position computed above.
			canvas.drawText(text, bounds.left + offset, bounds.bottom - offset, textPaint);
		}
	}

	private boolean isTouchOnDial(PointF touchPoint)
	{
		double distance = Math.sqrt(Math.pow(dialBounds.centerX() - touchPoint.x, 2.0) + Math.pow(dialBounds.centerY() - touchPoint.y, 2.0));
		double radius = Math.min(dialBounds.width(), dialBounds.height());
		
		return false;
	}
	
	private double touchAngle(PointF touchPoint)
	{
		PointF points[] = 
		{
			new PointF(this.dialBounds.right, this.dialBounds.centerY()),
			new PointF(this.dialBounds.centerX(), this.dialBounds.centerY()),
			touchPoint
		};
		
		double angleRad = Math.atan2(points[0].y - points[1].y, points[0].x - points[1].x)  
				- Math.atan2(points[2].y - points[1].y, points[2].x - points[1].x);
		double angleDeg = Math.toDegrees(angleRad) + 90 + (360.0f - sweepAngle) / 2;
		
		angleDeg = angleDeg >= 0 ? 360 - angleDeg : -angleDeg;
		
		return angleDeg;
	}
	
	/**
	 * Maps a value to a canvas angle in degrees (0 points right, clockwise positive); with range
	 * 0–100 and sweep 180, 0 gives −180, 50 gives −90 (up) and 100 gives 0.
	 */
	private double valueToAngle(double value)
	{
		double angle = (double)((value - this.minValue) / (this.maxValue - this.minValue) * this.sweepAngle) - this.sweepAngle/2.0f - 90.0;
		
		return angle;
	}
	
	/**
	 * Converts a canvas angle and radius to a point around the dial centre; y grows downward, so
	 * −90° gives the point straight above.
	 */
	private PointF polarToPoint(double angle,float radius) 
    {
		PointF point = new PointF();
        double angleRad = Math.toRadians(angle);
        point.x = (float) (dialBounds.centerX() + radius * Math.cos(angleRad));
        point.y = (float) (dialBounds.centerY() + radius * Math.sin(angleRad));
                
        return point;
    }
	
	/**
	 * Maps an angle measured from the start of the sweep back to a value: with sweep 180 and range
	 * 0–100, 90 gives 50.
	 */
	private double angleToValue(double angle)
	{
		double value = (double)(this.minValue + (this.maxValue - this.minValue) * (angle/this.sweepAngle));

		return value;
	}

	
	/**
	 * Rebuilds all geometry and paints from the new size; the drawing methods read these fields
	 * without null checks.
	 */
	private void initGraph(int w, int h)
	{
		Log.d("", "initGraph WxH: " + w + " x " + h);
		if(w <= 0 || h <= 0 ) return;
		
		// helper variables
		Typeface boldTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);
		Typeface normalTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    	
		// base objects
		this.scaleFactor = h * 2;

		// make the common area
		this.dialBounds = new RectF(padding, padding, w - padding, w - padding);
		
		// color arc bounds
		float arcW = w * 0.03f;
		arcBounds = new RectF(dialBounds.left + arcW, dialBounds.top + arcW, dialBounds.right - arcW,
				dialBounds.bottom - arcW);

		this.arcPaint = new Paint();
		arcPaint.setStyle(Style.STROKE);
		// The stroke is centred on arcBounds, which is inset by arcW, so a width of 2·arcW makes
		// the band run from the dial edge inward by 2·arcW.
		arcPaint.setStrokeWidth(arcW*2);
		arcPaint.setAntiAlias(true);
		arcPaint.setColor(arcColor);
		arcPaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.SOLID));
		
		// The ring is inset 7% and the pointer rectangle 10% of the width; tick marks span the gap
		// between them.
		float ringW = w * 0.07f;
		ringBounds = new RectF(dialBounds.left + ringW, dialBounds.top + ringW, dialBounds.right - ringW,
				dialBounds.bottom - ringW);

		float pointerMargin = w * 0.1f;
		this.pointerBounds = new RectF(
				dialBounds.left + pointerMargin, dialBounds.top + pointerMargin,
				dialBounds.right - pointerMargin, dialBounds.bottom - pointerMargin
				);
		// draw pointer & value
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		// Value text size is 10% of the dial height, so it scales with the view.
		textPaint.setTextSize(dialBounds.height() * 0.1f);
		textPaint.setTypeface(boldTypeface);
		textPaint.setStyle(Style.FILL);
		
		this.tickPaint = new Paint(); // calibration label
		tickPaint.setColor(this.needleColor & 0xD0FFFFFF);
		this.tickPaint.setAntiAlias(true);
		this.tickPaint.setTextSize(w * 0.08f);
		this.tickPaint.setTypeface(normalTypeface);
		this.tickPaint.setStyle(Style.FILL);

	}
	protected void drawGauge(Canvas canvas)
	{
		drawBands(canvas, colorBands);
		drawTicks(canvas);
		drawNeedle(canvas);
		
	}
	
	public float getMax() {
		return this.maxValue;
	}

	public float getMin() {
		return this.minValue;
	}

	public float getValue() {
		return this.value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawGauge(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeW = View.MeasureSpec.getMode(widthMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);

		int modeH = View.MeasureSpec.getMode(heightMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		// When the width is not exact, a 300 px width is used if unspecified, and at least 300 px
		// under AT_MOST.
		if (modeW != MeasureSpec.EXACTLY) {
			if (modeW == MeasureSpec.AT_MOST) {
				width = Math.max(300, width);
			} else {
				width = 300;
			}
		}

		if (modeH != MeasureSpec.EXACTLY) {
			if (modeH == MeasureSpec.AT_MOST) {
				height = Math.max(150, height);
			}
		}
		double angle = (360 - sweepAngle) / 2;
		angle = Math.toRadians(90 + angle);
		// The dial centre sits at y = width/2; the last term adds the radius times sin(90° + (360
		// − sweep)/2), the drop of the sweep ends below the centre. With width 300 and no padding,
		// sweep 180 gives 150 and sweep 270 about 256.
		height = (int) (this.padding + width / 2.0 + (width - this.padding * 2) / 2.0 * Math.sin(angle));
		

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Zero sizes are ignored, keeping the previous geometry.
		if (h > 0 && w > 0)
			initGraph(w, h);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Read-only gauges, the default, return false so touches fall through to parent views.
		if(readOnly)
			return false;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			this.touchPoint = new PointF(event.getX(), event.getY());
			if(isTouchOnDial(this.touchPoint))
			{
				this.setValue((float)angleToValue(touchAngle(this.touchPoint)));
			}
			// Returning true on ACTION_DOWN is what makes the framework deliver the following MOVE
			// and UP events to this view.
			return true;

		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Updates the point created on ACTION_DOWN, which must have arrived first or
			// touchPoint is still null.
			this.touchPoint.x = event.getX();
			this.touchPoint.y = event.getY();

			return true;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Sets the format pattern for calibration labels.
	 * 
	 * @param format
	 *            The format pattern for calibration labels.
	 */
	public void setCalibrationFormat(String format) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale
				.getDefault());
		symbols.setDecimalSeparator('.');
		this.calibrationFormat = new DecimalFormat(format, symbols);
	}

	/**
	 * Sets the number of major tick marks.
	 * 
	 * @param tickCount
	 *            The number of major tick marks.
	 */
	public void setTickBig(float tickCount) {
		// The tick and unit setters do not call invalidate; their values take effect at the next
		// redraw.
		this.majorTickStep = tickCount;
	}

	/**
	 * Sets the number of minor tick marks per major tick mark.
	 * 
	 * @param tickCount
	 *            The number of minor tick marks per major tick mark.
	 */
	public void setTickSmall(float tickCount) {
		this.minorTickStep = tickCount;
	}

	/**
	 * Sets the value unit.
	 * 
	 * @param unit
	 *            The value unit.
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Sets the pointer value.
	 * 
	 * @param value
	 *            The pointer value.
	 */
	public void setValue(float value) {
		   // A repeated value returns before clamping and without a redraw; NaN never equals
		   // itself and fails both clamps, so it is stored as is.
		   if (value == this.value) 
		       return;
		   if (value > maxValue) value = maxValue;
		   if (value < minValue) value = minValue;
		
		this.value = value;
		// Records the time of the last change, using the clock since boot, which does not jump
		// with wall-clock changes.
		this.lastUpdateTime = SystemClock.elapsedRealtime();
		invalidate();
	}
	
	/**
	 * Sets the format pattern for pointer value.
	 * 
	 * @param format
	 *            The format pattern for pointer value.
	 */
	public void setValueFormat(String format) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale
				.getDefault());
		symbols.setDecimalSeparator('.');
		this.valueFormat = new DecimalFormat(format, symbols);
	}
	
	/**
	 * One arc segment between start and end in value units; drawBands clamps both ends to the
	 * gauge range before drawing it.
	 */
	private class ColorBand
	{
		public float start;
		public float end;
		public int color;
	}


}
