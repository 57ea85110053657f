/*
 * Draws a horizontal axis, with dashed grid lines, numeric or one- or two-line date labels, a base
 * line and an optional title, and reports the height that this needs. draw derives how many labels
 * fit from the measured width of a sample date label. It then walks tick values from the floored
 * minimum to one step past the ceiled maximum.
 */
package pl.dorbezo.android.chart.axis;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Date;

import pl.dorbezo.android.chart.VenChart;
import pl.dorbezo.android.chart.series.BarSeries;
import pl.dorbezo.android.chart.series.DataSeries;

public class HorizontalAxis extends Axis {
	public HorizontalAxis(VenChart chart) {
		super(chart);
	}
	
	public HorizontalAxis(VenChart chart, boolean dateAxis, String title, Position position) {
		super(chart);
		this.dateAxis = dateAxis;
		this.title = title;
		this.position = position;
	}
	
	@Override
	public void draw(Canvas canvas, Rect canvasRect) {
		// Nothing is drawn for a hidden axis, and the paints are not refreshed either.
		if (!visible) {
			return;
		}
		applyPaints();
		String lastSecondLabel = "";
		// Width of the wider of the two date label formats, used to space the labels.
		double dynamicPadding = Math.max(labelPaint.measureText(formatDateWithPattern(new Date().getTime(), dateFormat)),
				labelPaint.measureText(formatDateWithPattern(new Date().getTime(), secondDateFormat)));
		
		// The wanted tick count is the width over the label slot: 600 pixels with 40-pixel labels
		// and padding 10 asks for 12 ticks.
		final double step = computeStep(canvasRect.width() / (dynamicPadding + labelPadding));
		double labelPos = floorToStep(step);
		float pos;
		while (labelPos <= ceilToStep(step) + step) {
			// The bounds are strict, so ticks that fall exactly on the minimum or maximum get no
			// grid line or label.
			if (labelPos > getMin() && labelPos < getMax()) {
				pos = valueToPixel(labelPos);
				
				canvas.drawLine(pos, canvasRect.top + 1, pos, canvasRect.bottom + 2, gridPaint);
				if (dateAxis) {
					String label = formatDateWithPattern(labelPos, dateFormat);
					// The label is centred on the tick, with its baseline one text size below the
					// bottom of axisRect.
					canvas.drawText(label, pos - labelPaint.measureText(label) / 2, axisRect.bottom + labelPaint.getTextSize(), labelPaint);
					
					if (!secondDateFormat.equals("")) {
						String secondLabel = formatDateWithPattern(labelPos, secondDateFormat);
						// Draw the second line only when it differs from the previous one.
						if (!lastSecondLabel.equals(secondLabel)) {
							// The second date line sits one more text size lower and is skipped
							// while it repeats the previous tick's text, such as the same day.
							canvas.drawText(secondLabel, pos - labelPaint.measureText(secondLabel) / 2, axisRect.bottom + labelPaint.getTextSize() + labelPaint.getTextSize(), labelPaint);
						}
						// Updated even when nothing was drawn, so a run of equal values prints
						// only once.
						lastSecondLabel = secondLabel;
					}
					
				} else {
					String label = formatValue(labelPos, step);
					canvas.drawText(label, pos - labelPaint.measureText(label) / 2, axisRect.bottom + labelPaint.getTextSize(), labelPaint);
				}
			}
			
			labelPos += step;
		}
		
		canvas.drawLine(canvasRect.left, axisRect.bottom, canvasRect.right, axisRect.bottom, axisPaint);
		
		if (title != null && !title.equals("") && showTitle) {
			canvas.drawText(title, canvasRect.left + canvasRect.width() / 2 - titlePaint.measureText(title) / 2, axisRect.bottom + labelPaint.getTextSize() + titlePaint.getTextSize(),
					titlePaint);
		}
	}
	
	@Override
	protected float[] getPixelRange() {
		// The chart rect edges are ordered so the range always runs from the smaller x to the
		// larger.
		return new float[] { Math.min(chart.getChartRect().left, chart.getChartRect().right), Math.max(chart.getChartRect().left, chart.getChartRect().right) };
	}
	
	@Override
	public float measureSize(float availableSize) {
		// The text sizes of bar series label paints are summed, but that total is returned only
		// when the axis is hidden.
		int barLabels = 0;
		for (final DataSeries s : chart.series) {
			if (s instanceof BarSeries) {
				BarSeries bs = (BarSeries) s;
				if (bs.getLabelPaint() != null) {
					barLabels = (int) (barLabels + bs.getLabelPaint().getTextSize());
				}
			}
		}
		if (!visible) {
			return barLabels;
		}
		applyPaints();
		int extraDateLabel = 1; 
		if (!secondDateFormat.equals("")) {
			extraDateLabel = 2;
		}
		
		if (title != null && !title.equals("") && showTitle) {
			// Each label line needs its text size plus 2 pixels, one line or two with a second
			// date format, and a shown title adds 1.3 times its text size.
			return ((labelPaint.getTextSize() + 2) * extraDateLabel) + (1.3f * titlePaint.getTextSize());
		}

		return ((labelPaint.getTextSize() + 2) * extraDateLabel);
	}

}
