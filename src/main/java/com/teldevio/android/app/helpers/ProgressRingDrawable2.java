/*
 * Each setter stores one display property and requests a redraw. draw rebuilds the whole picture
 * from these fields each time, reusing one Paint whose style and colour it resets step by step.
 * The drawing is centred in the largest square that fits the bounds.
 */
package com.teldevio.android.app.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A ring in one colour whose arc shows a progress in percent, with a text in its middle and a row of
 * dots under the text that tells the level (one dot for the lowest). Filled, the disc takes the
 * colour and the text turns white; with a background, a white disc lies under the ring.
 */
public class ProgressRingDrawable2 extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float strokeWidth;
	private int progress = 0;
	private int dotCount = 0;
	private int color = Color.GRAY;
	private String text = "";
	private boolean filled = false;
	private boolean showBackground = false;

	public ProgressRingDrawable2(Context context) {
		// Default stroke of 2 dp, turned into pixels with the screen density.
		strokeWidth = 2 * context.getResources().getDisplayMetrics().density;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		invalidateSelf();
	}

	public void setProgress(int progress) {
		// Clamped to 0..100, so 150 draws a full arc and -5 none.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidateSelf();
	}

	public void setDotCount(int dotCount) {
		this.dotCount = dotCount;
		invalidateSelf();
	}

	public void setColor(int color) {
		this.color = color;
		invalidateSelf();
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		invalidateSelf();
	}

	public void setFilled(boolean filled) {
		this.filled = filled;
		invalidateSelf();
	}

	public void setShowBackground(boolean showBackground) {
		this.showBackground = showBackground;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// E.g. bounds of 100×80 with a 4 px stroke: size is 80, and rect is inset by 2 on each
		// side to 76×76, so the stroke's outer edge stays inside the square.
		float size = Math.min(bounds.width(), bounds.height());
		float half = strokeWidth / 2;
		RectF rect = new RectF(bounds.centerX() - size / 2 + half, bounds.centerY() - size / 2 + half,
				bounds.centerX() + size / 2 - half, bounds.centerY() + size / 2 - half);

		paint.setStyle(Paint.Style.FILL);
		if (filled || showBackground) {
			paint.setColor(filled ? color : Color.WHITE);
			canvas.drawOval(rect, paint);
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		// The track ring keeps only the 0x40 bit of the alpha, so an opaque colour is drawn at
		// alpha 0x40.
		paint.setColor(color & 0x40FFFFFF);
		canvas.drawOval(rect, paint);
		paint.setColor(color);
		// Starts at the top (-90°) and sweeps clockwise 3.6° per percent; 25 gives 90°.
		canvas.drawArc(rect, -90f, 3.6f * progress, false, paint);

		int textColor = filled ? Color.WHITE : color;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		// Text height scales with the ring: a ring 76 px across gives about 21.7 px.
		paint.setTextSize(rect.width() / 3.5f);
		paint.setTextAlign(Paint.Align.CENTER);
		// Shifting the baseline by half of ascent plus descent centres the glyphs vertically on
		// the ring's centre.
		canvas.drawText(text, rect.centerX(), rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);

		// Dots use the text colour still set on the paint. The radius is a fortieth of the width,
		// at least 1 px, with dots three radii apart and centred. Three dots on a 76 px ring have
		// radius 1.9 and sit at -5.7, 0 and +5.7 px from the centre, a quarter of the height below
		// it.
		float dotRadius = Math.max(1f, rect.width() / 40f);
		float dotY = rect.centerY() + rect.height() / 4;
		for (int i = 0; i < dotCount; i++) {
			canvas.drawCircle(rect.centerX() + (i - (dotCount - 1) / 2f) * dotRadius * 3, dotY, dotRadius, paint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
