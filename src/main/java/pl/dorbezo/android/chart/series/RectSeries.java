/*
 * Shades full-height vertical bands, one for each pair of neighbouring points whose first point
 * has a positive smoothed value, spanning from that point's x to the next point's x. Bands not
 * wholly inside the chart rectangle horizontally are skipped, and a per-point color replaces the
 * series color.
 */
package pl.dorbezo.android.chart.series;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Rect;

public class RectSeries extends DataSeries {
	
	@Override
	public void draw(Canvas canvas, boolean isPrerender) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(0);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);
		paint.setStyle(Style.FILL);		
		
		// The last point only closes the previous band.
		for (int idx = 0; idx < getPointCount() -1; idx++) {
			float start = chart.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(idx).xValue);
			float end = chart.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(idx + 1).xValue);
			
			float y = chart.leftAxes.get(yAxisIndex).valueToPixel(getSmoothedValue(idx));
			
			if (start < chart.getChartRect().left || end > chart.getChartRect().right) {
				continue;
			}
			
			// Zero or negative values leave a gap.
			if (getSmoothedValue(idx) > 0) {
			
				if (getPoint(idx).hasColor) {
					paint.setColor(getPoint(idx).color);
				} else {
					paint.setColor(color);			
				}
				
				Rect r = new Rect((int) start, chart.getChartRect().top, (int) end, chart.getChartRect().bottom);
				canvas.drawRect(r, paint);
			}
			
		}
	}


}
