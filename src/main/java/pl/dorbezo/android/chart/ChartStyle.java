/*
 * Builds a chart appearance object with fixed colours, flags and sizes, then replaces the text
 * sizes and margins with values read from the context's resources. Every field stays public and
 * mutable after construction, and fromContext is a named shortcut for the constructor.
 */
package pl.dorbezo.android.chart;

import android.content.Context;
import android.graphics.Typeface;

public class ChartStyle {
    public int axisColor;
    public int gridColor;
    public ChartType type;
    public int backgroundColor;
    public int padding;
    public int legendPosition;
    public int legendPadding;
    public int textColor;
    public float textSize;
    public Typeface typeface;
    public float labelTextSize;
    public int labelColor;
    public int barColor;
    public float valueTextSize;
    public boolean showGrid;
    public boolean showLabels;
    public Typeface labelTypeface;
    public int legendColor;
    public float marginLeft;
    public float marginTop;
    public float legendTextSize;
    public float horizontalLineTextSize;
    public float verticalLineTextSize;
    public float titleTextSize;
    public Typeface legendTypeface;
    public int marginRight;
    public boolean legendVisible;
    public boolean legendOverlay;
    public int chartColor;
    public int chartColorEnd;
    public int borderColor;
    public boolean showBorder;
    public float borderWidth;
    public int cursorTextColor;
    /**
     * The constant names are kept as written, including LinearVetical.
     */
    public enum ChartType {
        None,
        LinearVetical,
        Circle
    }

    public ChartStyle(Context context) {
        // Colours are packed ARGB ints, and the typefaces stay null until a caller sets them.
        this.axisColor = 0;
        this.gridColor = -13027015;
        this.type = ChartType.None;
        this.backgroundColor = -13027015;
        this.padding = 0;
        this.legendPosition = 0;
        this.legendPadding = 0;
        this.textColor = -1;
        this.textSize = 11;
        this.typeface = null;
        this.labelTextSize = 11;
        this.labelColor = -1;
        this.barColor = 1620679065;
        this.valueTextSize = 11;
        this.showGrid = false;
        this.showLabels = true;
        this.labelTypeface = null;
        this.legendColor = -14013910;
        this.marginLeft = 0;
        this.marginTop = 0;
        this.legendTypeface = null;
        this.marginRight = 0;
        this.legendVisible = true;
        this.legendOverlay = false;
        this.chartColor = -13027015;
        this.chartColorEnd = -13027015;
        this.borderColor = -13027015;
        this.showBorder = true;
        this.borderWidth = 1f;
        this.cursorTextColor = -1;

        // getDimension returns pixels for the current display, and the int cast drops the
        // fraction. For example, 14.7 px becomes a text size of 14.0.
        this.textSize = (int) context.getResources().getDimension(R.dimen.chartPadding);
        this.labelTextSize = (int) context.getResources().getDimension(R.dimen.chartPadding);
        this.valueTextSize =  (int) context.getResources().getDimension(R.dimen.chartPadding);
        this.legendTextSize = (int) context.getResources().getDimension(R.dimen.chartPadding);
        this.horizontalLineTextSize = (int) context.getResources().getDimension(R.dimen.chartPadding);
        this.verticalLineTextSize = (int) context.getResources().getDimension(R.dimen.chartPadding);
        this.titleTextSize = (int) context.getResources().getDimension(R.dimen.chartPadding);
        // Margins keep the fraction, so the same 14.7 px gives a marginLeft of 14.7.
        this.marginLeft = context.getResources().getDimension(R.dimen.chartPadding);
        this.marginTop = context.getResources().getDimension(R.dimen.chartPadding);
    }

    /**
     * Returns a new object on every call, never a shared instance.
     */
    public static ChartStyle fromContext(Context context) {
        return new ChartStyle(context);
    }
}
