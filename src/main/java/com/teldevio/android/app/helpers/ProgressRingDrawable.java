/*
 * Draws a circular percentage badge. It paints a disc, then a sector that grows clockwise from the
 * top in proportion to percent, then a ring outline, then a centred label. showLoading turns the
 * disc red and hides both the sector and the text. setPercent clears the loading flag and stores
 * the new value. All geometry is recomputed on each draw from the current bounds and the
 * ring-width dimension resource.
 */
package com.teldevio.android.app.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.text.DecimalFormat;

import pl.esterownik.android.ecoal.R;

public class ProgressRingDrawable extends Drawable {
	private Paint paint = new Paint();
	private int percent = 0;
	private String label = null;
	private DecimalFormat format = new DecimalFormat("0");
	private Typeface typeface;
	private boolean loading = false;
	private Context context;
	
	public ProgressRingDrawable(Context context) {
		this.context = context;
		paint.setAntiAlias(true);
		paint.setTypeface(typeface);
	}


	
	public void showLoading() {
		loading = true;
	}

	public void setPercent(int percent) {
		loading = false;
		this.percent = percent;
	}
	
	@Override
	public void draw(Canvas canvas) {

		final int h = getBounds().height();
		final int w = getBounds().width();

		final int bw = (int)context.getResources().getDimension(R.dimen.head_ring_width);
		
		// The oval is inset by the full ring width on the left and top, but only by half of it
		// (rounded up) on the right and bottom. For example, bw = 8 in 100x100 bounds gives
		// RectF(8, 8, 96, 96).
		RectF rect = new RectF(0f + bw, 0f + bw, w - ((bw + 1) / 2),
				h - ((bw + 1) / 2));

		paint.setColor(loading?Color.RED:Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0f);
		canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width()/2, paint);

		if(!loading){ // Jak nie laduje, to rysujemy wypelnienie
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(context.getResources().getColor(R.color.head_background_color));
			paint.setStrokeWidth(0f);
			// Sweeps 3.6 degrees per percent, starting at -90 degrees (12 o'clock). So 25 fills a
			// quarter and 100 fills the full circle.
			canvas.drawArc(rect, -90f, 3.6f * percent, true, paint);
		}
		
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(context.getResources().getColor(R.color.head_ring_color));
		paint.setStrokeWidth(bw);
		canvas.drawArc(rect, -90f, 360f, true, paint);

		// With no label set, the percent is formatted as a whole number.
		String l = loading ? "" : (label==null?format.format(percent):label);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x80000000);
		paint.setFakeBoldText(true);
		// Text size follows the circle width: a 90 px wide circle gives 50 px text.
		paint.setTextSize(rect.width() / 1.8f);

		Rect txtRect = new Rect();

		paint.getTextBounds(l, 0, l.length(), txtRect);
		// Subtracting the measured left and bottom offsets centres the glyphs themselves, not the
		// baseline origin.
		canvas.drawText(
				l,
				rect.centerX() - txtRect.width() / 2.0f - txtRect.left,
				rect.centerY() + txtRect.height() / 2.0f - txtRect.bottom,
				paint);

	}
	
	@Override
	public void setAlpha(int alpha) {
		
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}
	
	@Override
	public int getOpacity() {
		return 0;
	}

}
