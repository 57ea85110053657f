/*
 * Holds an ordered list of DataPoint samples with running x/y bounds and styling shared by the
 * concrete series that implement draw. Points enter through addValue and addColoredValue, both
 * funnelled into insertPoint, which widens the bounds point by point. removeBefore rescans the
 * bounds with recomputeBounds, and clear resets them to NaN. Subclasses read samples through
 * getPoint, getPointCount and getSmoothedValue and convert them with the axes of the chart passed
 * to setChart, which must happen before draw.
 */
package pl.dorbezo.android.chart.series;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;

import pl.dorbezo.android.chart.VenChart;

public abstract class DataSeries {
	protected VenChart chart = null;
	
	/**
	 * All four bounds are NaN while the series is empty.
	 */
	private double minX = Double.NaN;
	private double maxX = Double.NaN;
	private double minY = Double.NaN;
	private double maxY = Double.NaN;
	
	private ArrayList<DataPoint> points = new ArrayList<DataPoint>();
	
	public boolean visible = true;
	public boolean labelled = true;
	public String name = "";
	public String unit = "";
	
	protected int color = Color.WHITE;
	
	public boolean enabled = true;
	
	public RectF bounds = new RectF();
	
	public boolean interactive = true;
	
	/**
	 * Maximum x distance for a neighbour to count in smoothing; 0 or less accepts every neighbour
	 * in the window.
	 */
	public double tolerance = 0; 
	
  /**
   * Window radius for getSmoothedValue; 0 and 1 both disable averaging.
   */
  private int smoothing = 1;
  
  /**
   * Indices into the chart's left and bottom axis lists used for pixel conversion.
   */
  public int yAxisIndex = 0;
  public int xAxisIndex = 0;
  
	private void insertPoint(double x, double y, boolean coloredPoint, int color, String label, boolean hScale, boolean vScale) {
		// NaN values are dropped outright, so the NaN checks further down always pass.
		if (Double.isNaN(y)) return;

		if (points.size() == 0) {
			minX = x;
			maxX = x;
			
			if (!Double.isNaN(y)) {
				// A true flag leaves that y bound untouched; both public adders pass false, so
				// both bounds follow every value.
				if (!hScale) 	minY = y;
				if (!vScale)	maxY = y;
			}
		} else {
			maxX = Math.max(maxX, x);
			minX = Math.min(minX, x);

			if (!Double.isNaN(y)) {
				if (!vScale) maxY = Math.max(maxY, y);
				if (!hScale) minY = Math.min(minY, y);
			}
		}

		DataPoint dataPoint;
		if (coloredPoint) {
			// Only colored points carry their own color; others fall back to the series color when
			// drawn.
			dataPoint = new DataPoint(x, y, color);
		} else {
			dataPoint = new DataPoint(x, y);
		}
		
		dataPoint.label = label;

		points.add(dataPoint);
	}


	public void addValue(long x, double value) {
		insertPoint(x, value, false, 0, "", false, false);
	}
	
	public void addColoredValue(long x, double value, int color) {
		insertPoint(x, value, true, color, "" , false, false);
	}

	/**
	 * Full rescan, because removing points can shrink min or max and running bounds cannot be
	 * undone.
	 */
	private void recomputeBounds() {
		if (points.size() > 0) {
			minX = points.get(0).xValue;
			maxX = points.get(0).xValue;

			minY = points.get(0).yValue;
			maxY = points.get(0).yValue;

			for (int i = 0; i < points.size(); i++) {
				minX = Math.min(minX, points.get(i).xValue);
				maxX = Math.max(maxX, points.get(i).xValue);

				minY = Math.min(minY, points.get(i).yValue);
				maxY = Math.max(maxY, points.get(i).yValue);
			}
		} else {
			minX = Double.NaN;
			maxX = Double.NaN;
			minY = Double.NaN;
			maxY = Double.NaN;
		}
	}

	public void clear() {

		minX = Double.NaN;
		maxX = Double.NaN;
		minY = Double.NaN;
		maxY = Double.NaN;

		points.clear();

	}


	public DataPoint getPoint(int i) {

			return points.get(i);

	}

	public int getColor() {
		return color;
	}


	public String getLabel() {
		if (unit.equals("")) {
			return name;
		}
		return name + " " + unit;
	}

	public abstract void draw(Canvas canvas, boolean isPrerender);
	
	public double getMaxX() {
		return maxX;
	}

	public double getMaxY() {
		return maxY;
	}

	public double getMinX() {
		return minX;
	}

	public double getMinY() {
		return minY;
	}
	

	
	/**
	 * Linear scan by absolute x distance; on ties the earlier point wins because of the strict
	 * comparison, and an empty series yields null.
	 */
	public DataPoint findNearestPoint(double swipePosition) {
		
		double minDistance = Double.MAX_VALUE;
		int nearestSpreadPoint = -1;
		
		for (int i = 0; i < points.size(); i++) {
			if (Math.abs(points.get(i).xValue - swipePosition) < minDistance) {
				minDistance = Math.abs(points.get(i).xValue - swipePosition);
				nearestSpreadPoint = i;					
			}
		} 
		
		
		if (nearestSpreadPoint >= 0) {
			return points.get(nearestSpreadPoint);
		} else {
			return null;
		}
		
	}
	
	private Object tag;
	
	public Object getTag() {
		return tag;
	}
	
	/**
	 * Mean of the yValues in index - smoothing .. index + smoothing, clipped to the list, each
	 * weighted 1 and filtered by tolerance; e.g. smoothing 2 at index 0 of 5 points averages
	 * points 0 to 2.
	 */
	public double getSmoothedValue(int index) {
		double weightedSum;
		double weightSum;
		
		if (smoothing > 1) {
			double xv = points.get(index).xValue;
			weightedSum = 0;
			weightSum = 0;
			for (int i = -smoothing; i <= smoothing; i++) {
				if ((index + i >= 0) && (index + i < points.size())) {
					if (tolerance <= 0 || Math.abs(xv - points.get(index + i).xValue) < tolerance) {
						double dx = 1;
						weightedSum += points.get(index + i).yValue * dx;
						weightSum += dx;
					} 
				}
			}
			if (weightSum > 0) {
				return weightedSum / weightSum;
			} else {
				return points.get(index).yValue;
			}
		} else {
			return points.get(index).yValue;
		}
		
	}
	
	public void removeBefore(double ofs) {
		// Walks backwards so each removal shifts only indices already checked.
		for (int idx = points.size() - 1; idx >=0; idx--) {
			if (points.get(idx).xValue <= ofs) {
				points.remove(idx);
			}
		}
		
		// Bounds must be rebuilt after removals.
		recomputeBounds();
	}
	
	public void setColor(int color) {
		this.color= color;
	}

	/**
	 * Clamps the radius into 0..50.
	 */
	public void setSmoothing(int value) {
		if (value < 0) value = 0;
		if (value > 50) value = 50;

		this.smoothing = value;
	}
	
	public void setChart(VenChart chart) {
		this.chart = chart;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public int getPointCount() {
		return points.size();
	}
	
	/**
	 * Sorts in place by DataPoint's natural ordering.
	 */
	public void sort() {
		Collections.sort(points);
	}
	
}
