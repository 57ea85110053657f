package app.generated.res.values;

public final class StyleableRes {
    public static final int[] Gauge = pl.esterownik.android.ecoal.R.styleable.Gauge;
    public static final int Gauge_arcColor = pl.esterownik.android.ecoal.R.styleable.Gauge_arcColor;
    public static final int Gauge_sweepAngle = pl.esterownik.android.ecoal.R.styleable.Gauge_sweepAngle;
    public static final int Gauge_needleColor = pl.esterownik.android.ecoal.R.styleable.Gauge_needleColor;
}
