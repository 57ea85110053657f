/*
 * Draws a vertical axis on the left, right or both sides, with dashed, optionally gradient-shaded
 * grid lines, unit-suffixed labels and the axis line. It also measures the label width that the
 * layout needs. Its pixel range is either the chart rect's height or a fixed span placed at
 * offsetY, less top and bottom padding. Tick values come from the shared step and rounding helpers
 * in Axis.
 */
package pl.dorbezo.android.chart.axis;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import pl.dorbezo.android.chart.VenChart;

public class VerticalAxis extends Axis {

	/** Draw gradient */
	public boolean useGradient = false;

	/** pixels to pad the axis */
	public int paddingTop = 0;

	/** pixels to pad the axis */
	public int paddingBottom = 0;
	/**
	 * Widest label found by the last measureSize, including the extra 4 pixels and labelOffset.
	 */
	private float labelWidth = 0;

	/** Label position offset */
	public int labelOffset = 0;

	/** Fixed ruler length in pixels */
	public int fixedSpan = 0;

	/** Pixel offset of the axis when a fixed span is used */
	public int offsetY = 0;

	public VerticalAxis(VenChart chart) {
		super(chart);
	}

	public VerticalAxis(VenChart chart, boolean dateAxis, String title, Position position) {
		super(chart);
		this.dateAxis = dateAxis;
		this.title = title;
		this.position = position;
	}

	@Override
	public void draw(Canvas canvas, Rect canvasRect) {
		// A hidden axis draws nothing.
		if (!visible) {
			return;
		}
		applyPaints();
		
		Rect r = new Rect();
		// The bounds of "0" give a text height, used to centre left-side labels on their grid
		// line.
		labelPaint.getTextBounds("0", 0, 1, r);
		// A fixed span replaces the canvas height when estimating how many labels fit.
		int span = (fixedSpan > 0) ? fixedSpan : canvasRect.height();
		final double step = computeStep((span) / (labelPaint.getTextSize() + labelPadding));

		double labelPos = floorToStep(step);
		float pos;

		while (labelPos <= ceilToStep(step) + step) {
			// Unlike the horizontal axis, the bounds here are inclusive, so labels at exactly min
			// and max are drawn.
			if (labelPos >= getMin() && labelPos <= getMax()) {
				pos = valueToPixel(labelPos);
				if (position == Position.Left || position == Position.LeftRight) {
					if (useGradient) {
						// The gradient shader is set on gridPaint and never cleared, since
						// applyPaints does not reset it, so it stays on for later lines and later
						// draws.
						LinearGradient gradient = new LinearGradient(canvasRect.left - 2, pos, canvasRect.right + 0, pos, Color.WHITE, 0x00ffffff, Shader.TileMode.REPEAT);
						gridPaint.setShader(gradient);
					}
					canvas.drawLine(canvasRect.left - 2 - labelOffset, pos, canvasRect.right + 0, pos, gridPaint);
				}

				if (position == Position.Right || position == Position.LeftRight) {
					if (useGradient) {
						LinearGradient gradient = new LinearGradient(canvasRect.left - 2, pos, canvasRect.right + 0, pos, 0x00ffffff, Color.WHITE, Shader.TileMode.REPEAT);
						gridPaint.setShader(gradient);
					}
					canvas.drawLine(canvasRect.left + 1, pos, chart.getChartRect().right + 3 + labelOffset, pos, gridPaint);
				}

				String label = "";

				label = label + formatValue(labelPos, step) + unit;

				if (position == Position.Left || position == Position.LeftRight) {
					// The label is right-aligned 3 pixels and labelOffset to the left of the axis
					// line and vertically centred using the "0" height.
					canvas.drawText(label, axisRect.left - labelPaint.measureText(label) - 3 - labelOffset, pos + r.height() / 2, labelPaint);
				}

				if (position == Position.Right || position == Position.LeftRight) {
					// Right-side labels start 3 pixels plus labelOffset past the axis and are
					// moved down by half the text size less 2.
					canvas.drawText(label, axisRect.right + 3 + labelOffset, (valueToPixel(labelPos) + labelPaint.getTextSize() / 2) - 2, labelPaint);
				}

			}
			labelPos += step;
		}

		if (position == Position.Left || position == Position.LeftRight) {
			canvas.drawLine(axisRect.left, canvasRect.top, axisRect.left, canvasRect.bottom, axisPaint);
		}

		if (position == Position.Right || position == Position.LeftRight) {
			canvas.drawLine(axisRect.right, canvasRect.top, axisRect.right, canvasRect.bottom, axisPaint);
		}

	}

	@Override
	protected float[] getPixelRange() {
		// With a fixed span, the range starts at offsetY and ignores the chart rect; padding
		// shrinks both ends.
		if (fixedSpan > 0) {
			return new float[] { offsetY + paddingTop, offsetY + fixedSpan - paddingBottom };
		} else {
			return new float[] { Math.min(chart.getChartRect().top, chart.getChartRect().bottom) + paddingTop, Math.max(chart.getChartRect().top, chart.getChartRect().bottom) - paddingBottom };
		}
	}

	@Override
	public float measureSize(float availableSize) {
		// The width is reset first, so a hidden axis reports 0.
		labelWidth = 0;
		if (!visible) {
			return labelWidth;
		}
		applyPaints();
		String label = "";
		
		final double step = computeStep((availableSize) / (labelPaint.getTextSize() + labelPadding));

		// Walks from getMin to one step past getMax and keeps the widest label, cut to whole
		// pixels; the step uses the available size just as draw uses the span.
		double labelPos = getMin();
		while (labelPos <= getMax() + step) {
			label = formatValue(labelPos, step) + unit;
			labelWidth = Math.max(labelWidth, (int) labelPaint.measureText(label));
			labelPos += step;
		}

		// Adds 4 pixels of spacing and labelOffset, and a shown title adds 1.3 times its text
		// size.
		labelWidth = labelWidth + 4;
		labelWidth = labelWidth + labelOffset;
		
		if (title != null && !title.equals("") && showTitle) {
			return labelWidth + (1.3f * titlePaint.getTextSize());
		}
		
		return labelWidth;
	}
}
