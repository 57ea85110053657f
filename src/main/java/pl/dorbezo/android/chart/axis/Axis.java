/*
 * Maps data values to pixel positions along one chart axis and picks the tick spacing that
 * subclasses draw with. computeAutoRange scans the chart's enabled, visible series and enabled
 * reference lines bound to this axis to set autoMin/autoMax, then widens them by margin, padding
 * and minimum range. getMin/getMax settle the shown bounds in priority order: a pushed range
 * first, then the manual or half-auto settings, then the auto values. valueToPixel and
 * pixelToValue interpolate between those bounds and the subclass's getPixelRange. floorToStep,
 * ceilToStep and computeStep give the tick grid that draw walks, and pushRange/popRange keep a
 * stack of earlier ranges.
 */
package pl.dorbezo.android.chart.axis;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.dorbezo.android.chart.ChartLine;
import pl.dorbezo.android.chart.VenChart;
import pl.dorbezo.android.chart.series.DataSeries;

public abstract class Axis implements Parcelable {
	/**
	 * Rebuilds an axis from the type tag that writeToParcel writes: 0 gives a HorizontalAxis and 1
	 * a VerticalAxis, each created with a null chart.
	 */
	public static final Creator<Axis> CREATOR = new Creator<Axis>() {
		@Override
		public Axis createFromParcel(final Parcel source) {
			Axis axis = null;
			
			final int type = source.readInt();
			
			switch (type) {
				case 0:
					axis = new HorizontalAxis(null);
				break;
				case 1:
					axis = new VerticalAxis(null);
				break;
			}
			
			axis.readFromParcel(source);
			
			return axis;
		}
		
		@Override
		public Axis[] newArray(final int size) {
			return new Axis[size];
		}
	};
	
	public boolean dateAxis = false; // Calculate fancy date tick step size
	public boolean visible = true;
	public boolean showTitle = false;
	public String title = "";
	public int color = 0xff999999;
	public String unit = "";
	/**
	 * Only used once setLabelColor has cleared useDefaultLabelColor; until then applyPaints takes
	 * the label colour from the chart style.
	 */
	protected int labelColor = 0x00000000;
	protected boolean useDefaultLabelColor = true;
	public String dateFormat = "HH:mm";
	public String secondDateFormat = "";
	/**
	 * manualMin and manualMax only count when no range is pushed and their mode is Manual or
	 * HalfAuto.
	 */
	public double manualMin = Double.NaN;
	public Mode minMode = Mode.Auto;
	public double manualMax = Double.NaN;
	public Mode maxMode = Mode.Auto;
	private double viewMin = Double.NaN;
	private double viewMax = Double.NaN;
	public Position position = Position.Bottom;
	public double labelPadding = 10;
	/**
	 * A value above zero overrides the style's label text size in applyPaints; the default -1
	 * keeps the style size.
	 */
	public int textSize = -1;
	private Typeface typeface = null;
	protected Paint labelPaint = new Paint();
	protected Paint gridPaint = new Paint();
	protected Paint axisPaint = new Paint();
	protected Paint titlePaint = new Paint();
	protected VenChart chart;
	/**
	 * NaN means no pushed range; when set, these bounds take priority over every mode in
	 * getMin/getMax.
	 */
	protected double rangeMin = Double.NaN;
	protected double rangeMax = Double.NaN;
	/**
	 * Written only by computeAutoRange, so they stay NaN until it has run.
	 */
	protected double autoMin = Double.NaN;
	protected double autoMax = Double.NaN;
	/**
	 * Percentage of the data span added at each end; 10 on data from 0 to 50 adds 5 on both sides.
	 */
	protected double marginPercent = 0;
	protected double paddingMin = 0;
	protected double paddingMax = 0;
	protected double minRange = 0;
	
	private class Range {
		public double min = Double.NaN;
		public double max = Double.NaN;
		
		public Range(final double min, final double max) {
			this.min = min;
			this.max = max;
		}
	}
	
	/**
	 * Stack of earlier pushed ranges; the last element is the most recent and is what popRange
	 * restores.
	 */
	private ArrayList<Range> rangeHistory = new ArrayList<Range>();
	public Rect axisRect;
	
	public enum Position {
		Left,
		Right,
		LeftRight,
		Top,
		Bottom
	};
	
	public enum Mode {
		Auto,
		Manual,
		HalfAuto
	};
	
	public Axis(final VenChart chart) {
		this.chart = chart;
	}
	
	public void setMarginPercent(final double margin) {
		marginPercent = margin;
	}
	
	public void setPadding(final double padding) {
		paddingMin = padding;
		paddingMax = padding;
	}
	
	/** Set max calculation mode and value */
	public void setMax(final Mode maxMode, final double maxValue) {
		this.maxMode = maxMode;
		manualMax = maxValue;
	}
	
	/** Set minimum range to be displayed on axis */
	public void setMinRange(final double min) {
		minRange = min;
	}
	
	/** Set min calculation mode and value */
	public void setMin(final Mode minMode, final double minValue) {
		this.minMode = minMode;
		manualMin = minValue;
	}
	
	/** Set labels color */
	public void setLabelColor(final int color) {
		useDefaultLabelColor = false;
		labelColor = color;
	}
	
	public void setTypeface(final Typeface tf) {
		this.typeface = tf;
	}
	
	/** Push range. The current range, if set, is kept in the history. */
	public void pushRange(final double rangeMin, final double rangeMax) {
		// Only a fully set range is saved, so the first push on a fresh axis leaves the history
		// empty.
		if (!Double.isNaN(this.rangeMin) && !Double.isNaN(this.rangeMax)) {
			rangeHistory.add(new Range(this.rangeMin, this.rangeMax));
		}
		
		this.rangeMin = rangeMin;
		this.rangeMax = rangeMax;
	}
	
	/** Set range clamped to the automatically computed min / max */
	public void clampRange(final double overallMinX, final double overallMaxX) {
		// Each bound is clamped into autoMin..autoMax and the history is left as it is; with auto
		// 0..100, clampRange(-10, 50) gives 0..50.
		final double minX = overallMinX < this.autoMin ? this.autoMin : overallMinX;
		final double maxX = overallMaxX > this.autoMax ? this.autoMax : overallMaxX;
		this.rangeMin = minX;
		this.rangeMax = maxX;
	}
	
	/** Pop out previous range. If clearAll is set all saved ranges will be reset */
	public void popRange(final boolean clearAll) {
		// With saved ranges and clearAll false, the newest pair is restored and removed; otherwise
		// the history and current range are cleared, so getMin/getMax fall back to the modes.
		if (rangeHistory.size() > 0 && !clearAll) {
			rangeMin = rangeHistory.get(rangeHistory.size() - 1).min;
			rangeMax = rangeHistory.get(rangeHistory.size() - 1).max;
			rangeHistory.remove(rangeHistory.size() - 1);
		} else {
			rangeHistory.clear();
			rangeMin = Double.NaN;
			rangeMax = Double.NaN;
		}
	}
	
	public void computeAutoRange() {
		autoMin = Double.NaN;
		autoMax = Double.NaN;
		
		// The first finite extreme seeds autoMin/autoMax and later ones widen them; NaN extremes
		// and disabled or hidden series are skipped.
		for (final DataSeries series : chart.series) {
			if (series.enabled) {
				// A series belongs to this axis when its x or y axis index selects this very
				// object in the chart's bottomAxes or leftAxes list.
				if (this instanceof HorizontalAxis && chart.bottomAxes.get(series.xAxisIndex) == this) {
					if (series.visible && !Double.isNaN(series.getMinX())) {
						if (Double.isNaN(autoMin)) {
							autoMin = series.getMinX();
						} else {
							autoMin = Math.min(autoMin, series.getMinX());
						}
					}
					if (series.visible && !Double.isNaN(series.getMaxX())) {
						if (Double.isNaN(autoMax)) {
							autoMax = series.getMaxX();
						} else {
							autoMax = Math.max(autoMax, series.getMaxX());
						}
					}
				}
				if (this instanceof VerticalAxis && chart.leftAxes.get(series.yAxisIndex) == this) {
					if (series.visible && !Double.isNaN(series.getMinY())) {
						if (Double.isNaN(autoMin)) {
							autoMin = series.getMinY();
						} else {
							autoMin = Math.min(autoMin, series.getMinY());
						}
					}
					if (series.visible && !Double.isNaN(series.getMaxY())) {
						if (Double.isNaN(autoMax)) {
							autoMax = series.getMaxY();
						} else {
							autoMax = Math.max(autoMax, series.getMaxY());
						}
					}
				}
			}
		}
		
		// Comparisons with NaN are false, so reference lines can only widen a range that some
		// series has already set; they never start one.
		if (this instanceof VerticalAxis) {
			for (final ChartLine line : chart.horizontalLines) {
				if (line.enabled && chart.leftAxes.get(line.axisIndex) == this) {
					if (line.value > autoMax) autoMax = line.value;
					if (line.value < autoMin) autoMin = line.value;
				}
			}
		}

		if (this instanceof HorizontalAxis) {
			for (final ChartLine line : chart.verticalLines) {
				if (line.enabled && chart.bottomAxes.get(line.axisIndex) == this) {
					if (line.value > autoMax) autoMax = line.value;
					if (line.value < autoMin) autoMin = line.value;
				}
			}
		}
		
		// Example: data 0..50 with marginPercent 10 becomes -5..55, and the fixed padding is then
		// subtracted from the minimum and added to the maximum.
		final double span = Math.abs(autoMax - autoMin);
		final double marginMin = span * marginPercent * 0.01;
		final double marginMax = span * marginPercent * 0.01;
		
		autoMin = autoMin - marginMin;
		autoMax = autoMax + marginMax;
		
		autoMin = autoMin - paddingMin;
		autoMax = autoMax + paddingMax;
		
		// Widens the range evenly when it is narrower than minRange: 4..6 with minRange 10 gives
		// delta 8 and so 0..10.
		double delta = Math.max(0, minRange - (autoMax - autoMin));
		autoMin = autoMin - delta / 2;
		autoMax = autoMax + delta / 2;
		
		// Prevent chart from blowing up.
		if (Math.abs(autoMax - autoMin) == 0) {
			autoMin = autoMin - (dateAxis ? 1000 : 1);
			autoMax = autoMax + (dateAxis ? 1000 : 1);
		}
	}
	
	/**
	 * The value is read as epoch milliseconds and formatted with the default locale and time zone.
	 */
	public String formatDate(final double date) {
		final SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		return df.format(new Date((long) date));
	}
	
	public String formatDateWithPattern(final double date, final String pattern) {
		final SimpleDateFormat df = new SimpleDateFormat(pattern);
		return df.format(new Date((long) date));
	}
	
	/** Get maximum axis value */
	public double getMax() {
		// HalfAuto uses the manual maximum as a floor, so data above it pushes the axis up;
		// Math.max gives NaN if manualMax is NaN.
		if (!Double.isNaN(rangeMax)) {
			return rangeMax;
		} else if (maxMode == Mode.Manual) {
			return manualMax;
		} else if (maxMode == Mode.HalfAuto) {
			return Math.max(manualMax, autoMax);
		} else {
			return autoMax;
		}
	}
	
	/** Get minimum axis value */
	public double getMin() {
		// Mirrors getMax: in HalfAuto the manual minimum acts as a ceiling, so data below it
		// pushes the axis down.
		if (!Double.isNaN(rangeMin)) {
			return rangeMin;
		} else if (minMode == Mode.Manual) {
			return manualMin;
		} else if (minMode == Mode.HalfAuto) {
			return Math.min(manualMin, autoMin);
		} else {
			return autoMin;
		}
	}
	
	public double getViewMax() {
		return this.viewMax;
	}
	
	public double getViewMin() {
		return this.viewMin;
	}
	
	/**
	 * Uses the current getMin/getMax, so results change after a range push, pop or clamp.
	 */
	public float valueToPixel(final double value) {
		return interpolate(value, getMin(), getMax());
	}
	
	public double pixelToValue(final float pixelPos) {
		return interpolatePixel(pixelPos, getMin(), getMax());
	}
	
	/** Check if custom range is set */
	public boolean hasRange() {
		// True when either bound is set, even though pushRange and clampRange always set both.
		return !Double.isNaN(rangeMin) || !Double.isNaN(rangeMax);
	}
	
	/**
	 * Horizontal positions grow left to right, and vertical ones are flipped so larger values sit
	 * higher. With bounds 0..100 and pixels 10..210, the value 25 maps to 60 across or 160 down.
	 */
	private float interpolate(final double absVal, final double minAbs, final double maxAbs) {
		final float[] pixelRange = getPixelRange();
		final double span = maxAbs - minAbs;
		if (span == 0) {
			return (pixelRange[1] - pixelRange[0]) / 2f;
		} else {
			final double perc = (absVal - minAbs) / span;
			if (this instanceof HorizontalAxis) {
				return (float) (pixelRange[0] + perc * (pixelRange[1] - pixelRange[0]));
			} else {
				return (float) (pixelRange[1] - perc * (pixelRange[1] - pixelRange[0]));
			}
		}
	}
	
	/**
	 * Inverse of interpolate for pixels inside the pixel range; outside it the result is NaN. With
	 * the same example, pixel 60 gives 25 on a horizontal axis.
	 */
	private double interpolatePixel(final float pixelPos, final double minAbs, final double maxAbs) {
		final float[] pixelRange = getPixelRange();
		if (pixelPos >= pixelRange[0] && pixelPos <= pixelRange[1]) {
			final double perc;
			if (this instanceof HorizontalAxis) {
				perc = (double) ((pixelPos - pixelRange[0]) / (pixelRange[1] - pixelRange[0]));
			} else {
				perc = (float) (pixelRange[1] - pixelPos) / (pixelRange[1] - pixelRange[0]);
			}
			return minAbs + perc * (maxAbs - minAbs);
		} else {
			return Double.NaN;
		}
	}
	
	/** Round the maximum up to a multiple of step; date axes align in local time */
	protected double ceilToStep(final double step) {
		// getTimezoneOffset is in minutes, so it is scaled to milliseconds, and rounding is done
		// in local time. Day steps therefore land on local midnight rather than UTC midnight.
		if (dateAxis) {
			return step * Math.ceil((getMax() - new Date((long) getMax()).getTimezoneOffset() * 60 * 1000) / step)
					+ new Date((long) getMax()).getTimezoneOffset() * 60 * 1000;
		}
		// Example: max 87 with step 20 rounds up to 100.
		return step * Math.ceil(getMax() / step);
	}
	
	/** Round the minimum down to a multiple of step; date axes align in local time */
	protected double floorToStep(final double step) {
		if (dateAxis) {
			return step * Math.floor((getMin() - new Date((long) getMin()).getTimezoneOffset() * 60 * 1000) / step)
					+ new Date((long) getMin()).getTimezoneOffset() * 60 * 1000;
		}
		// Example: min 13 with step 5 rounds down to 10.
		return step * Math.floor(getMin() / step);
	}
	
	protected double computeStep(double tickNum) {
		return computeNiceStep(getMin(), getMax(), tickNum);
	}
	
	protected double computeNiceStep(final double min, final double max, final double tickNum) {
		final double range = Math.abs(max - min);
		
		// The wanted tick count is floored, and the full span divided by it is the raw step that
		// is then rounded to a nice value.
		double tick = Math.floor(tickNum);
		
		if (dateAxis) {
			return calculateDateStep(range / tick);
		} else {
			return niceStep(range / tick);
		}
	}
	
	/**
	 * The exponent is clamped at -1, so ranges below 0.1 are scaled against 0.1. Example: 37 gives
	 * exponent 1 and fraction 3.7, which rounds to 5, so the step is 50.
	 */
	private double niceStep(final double range) {
		int niceRange = (int) Math.floor(Math.log10(range));
		niceRange = niceRange < -1 ? -1 : niceRange;
		final double fraction = range * Math.pow(10, -niceRange);
		
		double niceFraction = 0.01;
		if (fraction > 5) {
			niceFraction = 10;
		} else if (fraction > 2) {
			niceFraction = 5;
		} else if (fraction > 1) {
			niceFraction = 2;
		} else if (fraction > 0.5) {
			niceFraction = 1;
		} else if (fraction > 0.1) {
			niceFraction = 0.5;
		} else if (fraction > 0.01) {
			niceFraction = 0.1;
		}
		
		return niceFraction * Math.pow(10, niceRange);
	}
	
	/**
	 * Returns the first second, minute or hour unit that covers the raw step, then whole days up
	 * to 364, else 30 days. Example: 100000 ms exceeds 60 s but fits 2 minutes, so 120000.
	 */
	private double calculateDateStep(final double range) {
		final long[] timeUnitsSecond = { 1, 2, 5, 10, 15, 20, 30, 60 };
		final long[] timeUnitsMinute = { 1, 2, 5, 10, 15, 20, 30, 60 };
		final long[] timeUnitsHour = { 1, 2, 4, 6, 8, 12, 24 };
		
		for (int i = 0; i < timeUnitsSecond.length; i++) {
			if (range <= timeUnitsSecond[i] * 1000) { return timeUnitsSecond[i] * 1000; }
		}
		for (int i = 0; i < timeUnitsMinute.length; i++) {
			if (range <= timeUnitsMinute[i] * 60 * 1000) { return timeUnitsMinute[i] * 60 * 1000; }
		}
		for (int i = 0; i < timeUnitsHour.length; i++) {
			if (range <= timeUnitsHour[i] * 60 * 60 * 1000) { return timeUnitsHour[i] * 60 * 60 * 1000; }
		}
		
		for (long i = 0; i < 365; i++) {
			if (range <= i * 24 * 60 * 60 * 1000) { return i * 24 * 60 * 60 * 1000; }
		}
		
		return 30l * 24 * 60 * 60 * 1000;
	}
	
	public abstract void draw(Canvas canvas, Rect canvasRect);
	
	/**
	 * Decimal places follow the step size: a step of 0.05 gives two decimals, so 1.25 prints as
	 * "1.25", and a step of 5 gives none.
	 */
	protected String formatValue(final double value, final double step) {
		String formattedValue = "";
		
		if (step < 0.0001) {
			formattedValue = formattedValue + new DecimalFormat("0.00000").format(value);
		} else if (step < 0.001) {
			formattedValue = formattedValue + new DecimalFormat("0.0000").format(value);
		} else if (step < 0.01) {
			formattedValue = formattedValue + new DecimalFormat("0.000").format(value);
		} else if (step < 0.1) {
			formattedValue = formattedValue + new DecimalFormat("0.00").format(value);
		} else if (step < 1) {
			formattedValue = formattedValue + new DecimalFormat("0.0").format(value);
		} else {
			formattedValue = formattedValue + new DecimalFormat("0").format(value);
		}
		
		return formattedValue;
	}
	
	protected abstract float[] getPixelRange();
	
	public abstract float measureSize(float availableSize);
	
	/**
	 * Paints are rebuilt from chart.style on every draw and measure, so style changes take effect
	 * on the next pass; the chart style typeface overrides the axis typeface when both are set.
	 */
	protected void applyPaints() {
		titlePaint.setStrokeWidth(0);
		titlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		titlePaint.setTextSize(chart.style.titleTextSize);
		titlePaint.setColor(color);
		titlePaint.setAntiAlias(true);
		
		labelPaint.setStrokeWidth(0);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextSize(chart.style.labelTextSize);
		labelPaint.setColor(useDefaultLabelColor ? chart.style.labelColor : labelColor);
		labelPaint.setAntiAlias(true);
		if (typeface != null) {
			labelPaint.setTypeface(typeface);
		}
		if (this.chart.style.typeface != null) {
			labelPaint.setTypeface(this.chart.style.typeface);
		}
		if (this.textSize > 0) {
			labelPaint.setTextSize(this.textSize);
		}
		
		// Grid lines are dashed, with 5 pixels drawn and 2 skipped.
		gridPaint.setPathEffect(new DashPathEffect(new float[] { 5, 2 }, 1));
		gridPaint.setStrokeWidth(0);
		gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		gridPaint.setColor(chart.style.gridColor);
		gridPaint.setAntiAlias(false);
		
		axisPaint.setStrokeWidth(1);
		axisPaint.setStyle(Paint.Style.STROKE);
		axisPaint.setColor(chart.style.axisColor);
		axisPaint.setAntiAlias(false);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public void readFromParcel(final Parcel source) {
		
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Writes only the type tag that CREATOR reads back; no axis settings are written.
		if (this instanceof HorizontalAxis) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
		}
	}
}
