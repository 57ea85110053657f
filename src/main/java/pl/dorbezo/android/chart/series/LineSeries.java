/*
 * Draws a series as a line on the chart canvas, with optional filled area, blurred drop shadow and
 * glow. draw paints in layers: area fill, then shadow, then glow, then the main stroke, and the
 * first three are skipped in prerender. Each layer walks consecutive point pairs, converts x and
 * smoothed y to pixels through the series' axes, and skips pairs lying entirely outside the chart
 * rectangle or farther apart than maxGap. A per-point color recolors the fill slice and, when
 * sharpen is set, the segment ending at that point.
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
import android.graphics.Path;
import android.graphics.Shader;

public class LineSeries extends DataSeries {

	public float strokeWidth = 2;
	public boolean shadowEnabled = false;
	public int shadowColor = Color.BLACK;
	public int shadowRadius = 2;
	public int shadowOffset = 2;

	public boolean glowEnabled = false;

	/**
	 * 0 disables gap breaking; with 60, points at x 0 and 100 are not joined.
	 */
	public double maxGap = 0; /* in x axis units */

	public boolean filled = false;
	public boolean gradientFill = true;
	/**
	 * ARGB mask for non-gradient fills; alpha keeps only the bits set in 0x20.
	 */
	public int fillMask = 0x20ffffff;
	/**
	 * Value the fill extends to, clamped into the y axis range in drawArea.
	 */
	public double fillBaseline = 0;

	
	private void drawArea(Canvas canvas) {
		Paint paint;
		paint = new Paint();
		paint.setAntiAlias(true);	
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);
		paint.setStyle(Style.FILL);
		
		int fillColor; 
		
		// One closed quadrilateral for each pair, from the line segment to the baseline pixel.
		for (int i = 1; i < getPointCount(); i++) {
			
			Path p = new Path();
			
			float xs = chart.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(i - 1).xValue);
			float xe = chart.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(i + 0).xValue);
			
			float basePixel;
			
			// Clamping keeps the fill inside the axis, e.g. baseline 0 on a 10..50 axis fills to
			// the pixel of 10.
			if (fillBaseline > chart.leftAxes.get(yAxisIndex).getMax()) {
				basePixel = chart.leftAxes.get(yAxisIndex).valueToPixel(chart.leftAxes.get(yAxisIndex).getMax());
			} else if (fillBaseline < chart.leftAxes.get(yAxisIndex).getMin()){
				basePixel = chart.leftAxes.get(yAxisIndex).valueToPixel(chart.leftAxes.get(yAxisIndex).getMin());
			} else {
				basePixel = chart.leftAxes.get(yAxisIndex).valueToPixel(fillBaseline);
			}
			
			p.moveTo(xs, chart.leftAxes.get(yAxisIndex).valueToPixel(getSmoothedValue(i-1)));
			p.lineTo(xe, chart.leftAxes.get(yAxisIndex).valueToPixel(getSmoothedValue(i+0)));
			p.lineTo(xe, basePixel);
			p.lineTo(xs, basePixel);
			p.close();
				
			
			// Each slice takes the color of the point that ends it.
			if (getPoint(i).hasColor) {
				fillColor = getPoint(i).color; 
			} else {
				fillColor = color;
			}
			
			if (gradientFill) {
				
			
				paint.setColor(fillColor);
				// The gradient spans the whole chart height, not the slice; alpha is masked to at
				// most 0xc0 at the top and 0x50 at the bottom.
				paint.setShader(new LinearGradient(0, chart.getChartRect().top, 0, chart.getChartRect().bottom, fillColor & 0xc0ffffff, fillColor & 0x50ffffff, Shader.TileMode.CLAMP));
			} else {
				paint.setColor(fillColor & fillMask);
			}
			canvas.drawPath(p, paint);
		}		
	}

	/**
	 * Like drawPolyline, but in solid mode consecutive points in the same integer pixel column are
	 * merged into one vertical line over their y range, drawn when x moves to a new column.
	 */
	private void drawCondensed(Canvas canvas, Paint p, float dx, float dy, boolean sharpen, boolean solid) {
		float x1,x2,y1,y2;
		x1 = chart.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(0).xValue);
		x2 = x1;
		y1 = chart.leftAxes.get(yAxisIndex).valueToPixel(getSmoothedValue(0));
		y2 = y1;
		float ymax = y1;
		float ymin = y1;
		boolean lastPointInColumn = false;

		for (int i = 1; i < getPointCount(); i++) {

			x1 = x2;
			y1 = y2;
			x2 = chart.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(i + 0).xValue);
			y2 = chart.leftAxes.get(yAxisIndex).valueToPixel(getSmoothedValue(i + 0));

			// Pairs entirely left or right of the chart are skipped, though x2 and y2 still
			// advance.
			if (x1 > chart.getChartRect().right || x2 < chart.getChartRect().left) continue;

			if (maxGap > 0) {
				if (Math.abs(getPoint(i - 1).xValue - getPoint(i + 0).xValue) > maxGap) continue;
			}
			
			if (sharpen) {
				if (getPoint(i).hasColor) {
					p.setColor(getPoint(i).color);				
				} else {
					p.setColor(color);
				}			
			}

			if (solid) {
				if ((int)x1 != (int)x2) {
					// Flush the pending column span before leaving that column.
					if (lastPointInColumn) {
						canvas.drawLine(x1 + dx, ymin + dy, x1 + dx,  ymax + dy, p);
						lastPointInColumn = false;
					}

					canvas.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy, p);
					ymax = y2;
					ymin = y2;
				} else {
					if (y2 < ymin) ymin = y2;
					if (y2 > ymax) ymax = y2;
					lastPointInColumn = true;
				}
			} else {
				canvas.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy, p);
			}
		}
	}


	

	/**
	 * Draws each pair as a separate line with offset dx, dy; with sharpen, the paint color is
	 * reset per segment.
	 */
	private void drawPolyline(Canvas canvas, Paint p, float dx, float dy, boolean sharpen) {
		int i;
		float x1, y1, x2, y2;

		// Requires at least one point, since getPoint(0) on an empty list throws.
		x1 = chart.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(0).xValue);
		x2 = x1;
		y1 = chart.leftAxes.get(yAxisIndex).valueToPixel(getSmoothedValue(0));
		y2 = y1;

		for (i = 1; i < getPointCount(); i++) {
			x1 = x2;
			y1 = y2;
			x2 = chart.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(i + 0).xValue);
			y2 = chart.leftAxes.get(yAxisIndex).valueToPixel(getSmoothedValue(i + 0));

			if (x1 > chart.getChartRect().right || x2 < chart.getChartRect().left) continue;

			if (maxGap > 0) {
				if (Math.abs(getPoint(i - 1).xValue - getPoint(i + 0).xValue) > maxGap) continue;
			}
			
			if (sharpen) {
				if (getPoint(i).hasColor) {
					p.setColor(getPoint(i).color);				
				} else {
					p.setColor(color);
				}			
			}

			canvas.drawLine(x1+dx, y1+dy, x2+dx, y2+dy, p);
		}

	}
	
	@Override
	public void draw(Canvas canvas, boolean isPrerender) {
		if (!isPrerender && filled) {
			drawArea(canvas);
		}
				
		// The shadow is drawn offset on both axes and without sharpen, so it stays shadowColor.
		if (!isPrerender && shadowEnabled) {
			Paint shadowPaint = new Paint();
			shadowPaint.setAntiAlias(true);
			shadowPaint.setStrokeWidth(strokeWidth);
			shadowPaint.setStyle(Style.STROKE);
			shadowPaint.setColor(shadowColor);

			shadowPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, Blur.NORMAL));
			drawPolyline(canvas, shadowPaint, shadowOffset, shadowOffset, false);
		}

		if (!isPrerender && glowEnabled) {
			Paint glowPaint = new Paint();
			glowPaint.setAntiAlias(true);
			glowPaint.setStrokeWidth(strokeWidth);
			glowPaint.setStyle(Style.STROKE);
			glowPaint.setColor(color);

			// OUTER blur paints only the halo outside the stroke.
			glowPaint.setMaskFilter(new BlurMaskFilter(4, Blur.OUTER));
			drawCondensed(canvas, glowPaint, 0, 0, true, false);
		}

		Paint paint;
		paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);
		paint.setStyle(Style.STROKE);
		// Antialiasing is off in the prerender pass.
		paint.setAntiAlias(!isPrerender);

		// A width of 0 or less draws no main line.
		if (strokeWidth > 0) {
			drawPolyline(canvas, paint, 0, 0, true);
		}
	}
}
