/*
 * Draws a data series as vertical bars on the chart canvas, one for each point whose pixel x lies
 * within one bar width of the chart rectangle. draw hands off to drawBars. For each point,
 * drawBars maps x and the smoothed y through the series' bottom and left axes and builds a
 * rectangle down to the chart bottom or to the baseline. It paints that rectangle in one of three
 * ways: a plain fill for prerender, a shaded cylinder with oval caps when rounded, or a flat bar
 * with an optional secondary band and category label. The public fields are styling switches that
 * drawBars reads on every call, and a chart must be attached before drawing.
 */
package pl.dorbezo.android.chart.series;

import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.text.DecimalFormat;

public class BarSeries extends DataSeries {
	
	private float textSize;

	private int textColor;
	
	/**
	 * Width in pixels; zero or less makes drawBars derive it from the chart width, e.g. 400 px /
	 * 10 points - 2 * padding 1 = 38.
	 */
	public int barWidth = 16;
	/**
	 * Pixels that must separate the last drawn bar's right edge from the next bar's left edge
	 * while skipOverlapping is on.
	 */
	public int minGap = 10;
	private int padding = 1;

	public boolean skipOverlapping = true;
	public boolean rounded = true;
	
	/**
	 * NaN grows bars from the chart bottom; any other value grows them from that value's pixel on
	 * the y axis.
	 */
	public double baseline = Double.NaN;
	/**
	 * When not NaN, flat bars also get a faint band from this value's pixel to the bar top.
	 */
	public double secondaryBaseline = Double.NaN;
	
	/**
	 * Pixels added above a bar whose top lands on its base pixel, so a zero-height bar still
	 * shows.
	 */
	public int minBarHeight = 5;
	
	private boolean showLabels = false;

	private DecimalFormat formatter;

	private Typeface typeface;

	private void drawBars(Canvas canvas, boolean isPrerender) {

		Paint shadowPaint = new Paint();
		shadowPaint.setAntiAlias(true);
		shadowPaint.setStrokeWidth(0);
		shadowPaint.setStyle(Style.FILL);
		shadowPaint.setColor(Color.BLACK);
		shadowPaint.setMaskFilter(new BlurMaskFilter(3, Blur.NORMAL));
		
		Paint textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setStrokeWidth(0);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(typeface);
		
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(0);
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);
		paint.setStyle(Style.FILL_AND_STROKE);

		Paint secondaryPaint = new Paint();
		// Keeps the RGB of the series color and forces alpha to 0x10, so the secondary band is
		// faint.
		secondaryPaint.setColor(color & 0x00ffffff | 0x10000000);
		secondaryPaint.setStrokeWidth(0);
		secondaryPaint.setAntiAlias(true);
		secondaryPaint.setStrokeJoin(Join.ROUND);
		secondaryPaint.setStrokeCap(Cap.ROUND);
		secondaryPaint.setStyle(Style.FILL_AND_STROKE);

		// Plain fill with default paint settings, used only in the prerender pass.
		Paint fillPaint = new Paint();
		fillPaint.setColor(color);

		
		int w = this.barWidth;
		if (w <= 0) {
			w = (int) (chart.getChartRect().width()/ getPointCount() - padding * 2);
		}
		// Right edge of the last bar actually drawn; -1 lets the first bar pass the gap test
		// whenever its left edge exceeds minGap - 1.
		int lastX = -1;
		for (int i = 0; i < getPointCount() ; i++) {
			float x = chart.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(i).xValue);

			float y = chart.leftAxes.get(yAxisIndex).valueToPixel(getSmoothedValue(i));

			// Centers up to one bar width outside the chart are accepted so bars cut by an edge
			// are still drawn.
			if (x >= (chart.getChartRect().left - w) && (x <= (chart.getChartRect().right + w))) {
				Rect r;

				if (Double.isNaN(baseline)) {
					// The test compares truncated pixels; without the lift this rectangle would
					// have zero height.
					if ((int)y == chart.getChartRect().bottom) {
						y -= minBarHeight;
					}
					r = new Rect((int) x-w/2, (int)y, 
							(int) x+w/2, chart.getChartRect().bottom);
				} else {
					int yb = (int) chart.leftAxes.get(yAxisIndex).valueToPixel(baseline);
					if ((int)y == yb) {
						y -= minBarHeight;
					}
					r = new Rect((int) x-w/2, (int)y, (int) x+w/2, yb);
				}

				// With minGap 10 and lastX 100, the bar is drawn only if its left edge exceeds
				// 110; skipped bars leave lastX unchanged.
				if (!skipOverlapping || lastX + minGap < r.left) {

					if (isPrerender) {
						
						canvas.drawRect(r, fillPaint);
						
					} else if (rounded) {
						// rounded bar: bottom ellipse, gradient body, top ellipse
						int fillColor = color;
						
						// A per-point color replaces the series color for this bar only.
						if (getPoint(i).hasColor) {
							fillColor = getPoint(i).color;
						}
						
						paint.setShader(null);
							paint.setColor(fillColor);
						// Bottom cap: an oval w/3 tall centred on the base edge.
						canvas.drawOval(new RectF(r.left, r.bottom - w / 6, r.right, r.bottom + w / 6), paint);
					
							// sort out the colors
							float[] hsv = new float[3];
							Color.colorToHSV(fillColor, hsv);
							
							// Brightness cut to 20% gives the dark edge color; the second copy,
							// with saturation cut to 80%, gives the pale highlight.
							hsv[2] *= 0.2f;
							int darkColor = Color.HSVToColor(hsv);
							
							hsv = new float[3];
							Color.colorToHSV(fillColor, hsv);
							hsv[1] *= 0.8f;
							int paleColor = Color.HSVToColor(hsv);
							
							
							
							// The gradient runs from the left edge to the center and MIRROR
							// repeats it, so both edges are dark and the middle pale.
							paint.setShader(new LinearGradient(r.left, r.top, r.centerX(), r.top, darkColor, paleColor, Shader.TileMode.MIRROR));

						canvas.drawRect(r, paint);
					
						paint.setShader(null);
						paint.setColor(paleColor);
						
						// Top cap in the pale color, drawn last so it covers the body's top edge.
						canvas.drawOval(new RectF(r.left, r.top - w / 6, r.right, r.top + w / 6), paint);
						
						
					} else {
						canvas.drawRect(r, paint);
						
						if (!Double.isNaN(secondaryBaseline)) {
							// r is replaced here, so the category label and value label below are
							// placed against this band instead of the bar.
							r = new Rect((int) x- w/2, (int) chart.leftAxes.get(yAxisIndex).valueToPixel(secondaryBaseline), 
									(int) x + w/2, 
									(int) y);
							canvas.drawRect(r, secondaryPaint);
						}
						
						// Category label centred under r, one text height below its bottom;
						// skipped while labelPaint is null.
						if (labelPaint != null) {
							String label = getPoint(i).label;
							
							canvas.drawText(label, r.centerX() - labelPaint.measureText(label)/2 , r.bottom + labelPaint.getTextSize(), labelPaint);								
						}
					}
					
					// Value label from the smoothed value, centred 10 px above the rectangle.
					if (showLabels) {
						String label = formatter.format(getSmoothedValue(i));
						canvas.drawText(label, r.centerX() - textPaint.measureText(label)/2, r.top - 10, textPaint);
					}
					

					// Recorded only for drawn bars, so the next bar is spaced against visible
					// ones.
					lastX = r.right;
				} 
			}

		}
		
	}

	
	@Override
	public void draw(Canvas canvas, boolean isPrerender) {
		drawBars(canvas, isPrerender);
	}

	private Paint labelPaint = null;
	
	public Paint getLabelPaint() {
		return labelPaint;
	}
	


}
