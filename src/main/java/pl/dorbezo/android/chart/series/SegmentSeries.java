/*
 * Draws a horizontal strip at a fixed pixel height, split at each point's x. A segment is painted
 * in full series color when the value at its start is non-zero and nearly transparent when that
 * value is zero. draw sorts the points first and can extend the strip to the axis minimum and
 * maximum. All four bounds getters return NaN instead of the data extent.
 */
package pl.dorbezo.android.chart.series;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import pl.dorbezo.android.chart.axis.Axis;

public class SegmentSeries extends DataSeries{
	
	public int thickness = 10;
	public boolean extendToEnd = false;
	public boolean extendToStart = false;
	/**
	 * The strip spans yOffset + 2 to yOffset + thickness - 2 pixels.
	 */
	public int yOffset = 0;
	
	public SegmentSeries() {
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.RED);
		paint.setTextSize(20);
	}
	
	
	private void drawSegment(Canvas canvas, float xs, float xe, boolean inactve) {
		if (!inactve) {
			paint.setColor(color);
		} else {
			// Inactive segments keep the RGB, with alpha masked to at most 0x08.
			paint.setColor(color & 0x08ffffff);
		}
		
		// Segments overlapping the chart horizontally are clamped to its left and right edges; the
		// others are not drawn.
		if (xs <= chart.getChartRect().right && xe >= chart.getChartRect().left) {
			if (xs < chart.getChartRect().left) {
				xs = chart.getChartRect().left;
			}
			
			if (xs > chart.getChartRect().right) {
				xs = chart.getChartRect().right;
			}
			
			if (xe < chart.getChartRect().left) {
				xe = chart.getChartRect().left;
			}
			
			if (xe > chart.getChartRect().right) {
				xe = chart.getChartRect().right;
			}
			
			canvas.drawRect(new RectF(xs, yOffset + 2, xe, yOffset + thickness - 2), paint);			
		}
	}
	
	private Paint paint = new Paint();
	
	@Override
	public void draw(Canvas canvas, boolean isPrerender) {
		// Sorts the stored points in place on every draw so that segments follow x order.
		sort();
		
		Axis ax = chart.bottomAxes.get(xAxisIndex);
		
		// With fewer than two points nothing is drawn, extensions included.
		if (getPointCount() > 1) {
			if (extendToStart) {
				float xs = ax.valueToPixel(ax.getMin());
				float xe = ax.valueToPixel(getPoint(0).xValue);
				
				// the segment before the first point is inactive when the first value is non-zero
				drawSegment(canvas, xs, xe, getSmoothedValue(0) != 0);
			}
			
			for (int i = 1; i < getPointCount(); i++) {				
				float xs = ax.valueToPixel(getPoint(i - 1).xValue);
				float xe = ax.valueToPixel(getPoint(i + 0).xValue);
				
				// A segment is inactive when the value at its start is zero.
				drawSegment(canvas, xs, xe, getSmoothedValue(i - 1) == 0); 
			}
			
			if (extendToEnd) {
				int i = getPointCount() - 1;
				
				float xs = ax.valueToPixel(getPoint(i).xValue);
				float xe = ax.valueToPixel(ax.getMax());
				
				drawSegment(canvas, xs, xe, getSmoothedValue(i) == 0);
			}
		}
	}
	
	@Override
	public double getMaxX() {
		return Double.NaN;
	}

	@Override
	public double getMaxY() {
		return Double.NaN;
	}

	@Override
	public double getMinX() {		
		return Double.NaN;
	}

	@Override
	public double getMinY() {
		return Double.NaN;
	}

}
