/*
 * Draws a data series as a stroked polyline with rounded corners, optional shadow and glow passes,
 * and an optional vertical gradient built from sorted colour stops. buildPaths maps each point
 * through the x and y axes to pixels. It may split the line into several Path objects where
 * neighbouring x values are farther apart than tolerance. draw() then strokes every path in each
 * enabled pass. buildPaths reads point 0 before looping, so it expects at least one point.
 */
package pl.dorbezo.android.chart.series;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Collections;

public class LineSeriesRenderer extends DataSeries {

	public float strokeWidth = 2;

	public boolean shadowEnabled = false;
	public int shadowColor = Color.BLACK;
	public int shadowOffset = 2;
	public int shadowRadius = 2;

	public boolean glowEnabled = false;
	public float glowRadius = 6;

	public float cornerRadius = 20;

	private ArrayList<LineStop> stops = new ArrayList<LineStop>();

	/**
	 * Stop positions are axis values; the two extremes are mapped to pixels and every stop is
	 * scaled to a fraction between them. Stops at 20, 50 and 80 give 0, 0.5 and 1. Returns null
	 * with fewer than two stops, and sorts the stop list in place.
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
			LineStop stop = stops.get(i);
			colors[i] = stop.color;
			positions[i] = (stop.position - min) / (max - min);
		}

		return new LinearGradient(0, y1, 0, y2, colors, positions, Shader.TileMode.CLAMP);
	}

	class LineStop implements Comparable<LineStop> {
		public float position;
		public int color;

		@Override
		public int compareTo(LineStop another) {
			return Float.compare(position, another.position);
		}
	}

	private Path[] buildPaths() {
		@SuppressWarnings("all")
		ArrayList<Path> paths = new ArrayList<Path>();

		Path path = new Path();
		paths.add(path);

		// first point
		float ox = chart.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(0).xValue);
		float oy = chart.leftAxes.get(yAxisIndex).valueToPixel(getSmoothedValue(0));

		path.moveTo(ox, oy);

		// middle points
		for (int i = 1; i < getPointCount(); i++) {
			float x = chart.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(i).xValue);
			float y = chart.leftAxes.get(yAxisIndex).valueToPixel(getSmoothedValue(i));

			// A segment is drawn only when its previous x lies left of the chart's right edge and
			// its current x lies right of the left edge.
			if (ox <= chart.getChartRect().right && x >= chart.getChartRect().left) {
				// a gap wider than the tolerance starts a new path segment
				if ((tolerance <= 0) || (Math.abs(getPoint(i - 1).xValue - getPoint(i + 0).xValue) <= tolerance)) {
					// With tolerance 5 and x values 10, 12 and 30, the step 10→12 is joined, while
					// 12→30 (a gap of 18) starts a new Path at 30. A tolerance of zero or less
					// never splits.
					path.lineTo(x, y);
				} else {
					path = new Path();
					path.moveTo(x, y);
					paths.add(path);
				}
			} else {
				// a point outside the chart area still moves the path, so the next visible point is joined from it
				path.moveTo(x, y);
			}

			// Only ox carries over between iterations; y is recomputed for each point.
			ox = x;
		}

		return paths.toArray(new Path[paths.size()]);

	}

	@Override
	public void draw(Canvas canvas, boolean printing) {
		// build paths
		Path[] paths = buildPaths();

		// Line paint
		Paint linePaint = new Paint();
		linePaint.setAntiAlias(!printing);
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);

		// CornerPathEffect rounds the joints between straight segments, softening the line; a
		// radius of zero or less leaves sharp corners.
		if (cornerRadius > 0) {
			linePaint.setPathEffect(new CornerPathEffect(cornerRadius));
		}

		// Shadow and glow run only on screen, not when printing. The offset is undone after each
		// draw because the same Path objects are reused by the later passes.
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
