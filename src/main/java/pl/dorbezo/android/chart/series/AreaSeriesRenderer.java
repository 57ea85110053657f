/*
 * Draws a data series as a smoothed line, with an optional translucent filled area beneath it, on
 * a chart whose axes map values to pixels. draw() first fills the closed area path. It then
 * strokes the open line path with optional shadow and glow passes, and finally draws the line
 * itself. buildPaths builds both path variants, joining consecutive points with cubic curves.
 * createGradient adds a vertical shader from the stop list when it holds two or more stops.
 * buildPaths reads point 0 before any count check, so it expects at least one point.
 */
package pl.dorbezo.android.chart.series;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Collections;

public class AreaSeriesRenderer extends DataSeries {

	public float strokeWidth = 2;

	public boolean shadowEnabled = false;
	public int shadowColor = Color.BLACK;
	public int shadowOffset = 2;
	public int shadowRadius = 2;

	public boolean glowEnabled = false;
	public float glowRadius = 6;

	public boolean fillEnabled = true;
	public int fillAlpha = 0x20FFFFFF;

	private ArrayList<AreaStop> stops = new ArrayList<AreaStop>();

	/**
	 * Maps the lowest and highest stop positions through the y axis to pixel ends, then scales
	 * each stop to a 0..1 fraction between them; e.g. stops at 0, 50 and 100 give 0, 0.5 and 1.
	 * With fewer than two stops it returns null, and passing that to setShader leaves the paint
	 * colour alone. The sort reorders the stop list in place.
	 */
	private LinearGradient createGradient() {
		if (stops.size() < 2)
			return null;

		Collections.sort(stops);

		float min = stops.get(0).position;
		float max = stops.get(stops.size() - 1).position;

		float y1 = chart.leftAxes.get(yAxisIndex).valueToPixel(min);
		float y2 = chart.leftAxes.get(yAxisIndex).valueToPixel(max);

		int[] colors = new int[stops.size()];
		float[] positions = new float[stops.size()];

		for (int i = 0; i < stops.size(); i++) {
			AreaStop stop = stops.get(i);
			colors[i] = stop.color;
			positions[i] = (stop.position - min) / (max - min);
		}

		return new LinearGradient(0, y1, 0, y2, colors, positions, Shader.TileMode.CLAMP);
	}

	/**
	 * Stops order by position alone, so sorting puts them in ascending axis-value order.
	 */
	class AreaStop implements Comparable<AreaStop> {
		public float position;
		public int color;

		@Override
		public int compareTo(AreaStop another) {
			return Float.compare(position, another.position);
		}
	}

	private Path[] buildPaths(boolean filled) {
		// The fill closes at the pixel for value 0, clamped into the axis range: on an axis from
		// 10 to 50 it closes at the pixel for 10, and on one from -20 to -5 at the pixel for -5.
		double minVal = 0;
		float origin = 0;

		if (minVal > chart.leftAxes.get(yAxisIndex).getMax())
			origin = chart.leftAxes.get(yAxisIndex).valueToPixel(chart.leftAxes.get(yAxisIndex).getMax());
		else if (minVal < chart.leftAxes.get(yAxisIndex).getMin())
			origin = chart.leftAxes.get(yAxisIndex).valueToPixel(chart.leftAxes.get(yAxisIndex).getMin());
		else
			origin = chart.leftAxes.get(yAxisIndex).valueToPixel(minVal);

		@SuppressWarnings("all")
		ArrayList<Path> paths = new ArrayList<Path>();

		Path path = new Path();
		paths.add(path);

		// first point
		float ox = chart.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(0).xValue);
		float oy = chart.leftAxes.get(yAxisIndex).valueToPixel(getSmoothedValue(0));

		// In the filled variant the path starts on the baseline and rises to the first point, so
		// the closing edge forms the area's left side.
		if (filled) {
			path.moveTo(ox, origin);
			path.lineTo(ox, oy);
		} else {
			path.moveTo(ox, oy);
		}

		// middle points
		for (int i = 1; i < getPointCount(); i++) {
			float x = chart.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(i).xValue);
			float y = chart.leftAxes.get(yAxisIndex).valueToPixel(getSmoothedValue(i));

			// Only segments that overlap the chart rectangle horizontally are added. ox and oy
			// still advance past skipped ones, and no moveTo is issued, so the next visible curve
			// starts from wherever the path last ended.
			if (ox <= chart.getChartRect().right && x >= chart.getChartRect().left) {
				// Both control points share the midpoint x, one at the old y and one at the new y,
				// giving an S-curve with flat ends; from (100, 40) to (200, 80) the controls are
				// (150, 40) and (150, 80).
				float dx = (ox + x) / 2;
				path.cubicTo(dx, oy, dx, y, x, y);
			}

			ox = x;
			oy = y;
		}

		// Dropping from the last point to the baseline and then closing runs back along the
		// baseline to the starting point.
		if (filled) {

			// last point to bottom
			path.lineTo(ox, origin);

			// close path
			path.close();
		}

		return paths.toArray(new Path[paths.size()]);

	}

	@Override
	public void draw(Canvas canvas, boolean printing) {
		Paint paint = new Paint();

		if (fillEnabled) {
			Path[] paths = buildPaths(true);
			// Paint style
			paint.setColor(color & fillAlpha);
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(createGradient());

			for (Path path : paths)
				canvas.drawPath(path, paint);
		}

		// build paths
		Path[] paths = buildPaths(false);

		// Line paint
		Paint linePaint = new Paint();
		linePaint.setAntiAlias(!printing);
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);

		// Printing skips the shadow and glow and turns off antialiasing. The shadow shifts the
		// same path objects by shadowOffset and blurs them, then shifts them back so later passes
		// draw in place.
		if (!printing && shadowEnabled) {
			linePaint.setColor(shadowColor);
			linePaint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));

			for (Path path : paths) {
				path.offset(shadowOffset, shadowOffset);
				canvas.drawPath(path, linePaint);
				path.offset(-shadowOffset, -shadowOffset);
			}

			linePaint.setMaskFilter(null);
		}

		// The OUTER blur paints only the halo outside the stroke. The mask and shader are cleared
		// afterwards so the final pass draws a sharp line.
		if (!printing && glowEnabled) {
			linePaint.setColor(color);
			linePaint.setShader(createGradient());
			linePaint.setMaskFilter(new BlurMaskFilter(glowRadius, BlurMaskFilter.Blur.OUTER));

			for (Path path : paths)
				canvas.drawPath(path, linePaint);

			linePaint.setMaskFilter(null);
			linePaint.setShader(null);
		}

		// draw paths of the series
		linePaint.setColor(color);
		linePaint.setShader(createGradient());

		for (Path path : paths)
			canvas.drawPath(path, linePaint);

	}

}
