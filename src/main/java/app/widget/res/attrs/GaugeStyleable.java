package app.widget.res.attrs;

public final class GaugeStyleable {
    public static final int[] GAUGE = pl.esterownik.android.ecoal.R.styleable.Gauge;
}
