package app.generated.res.values;

public final class LayoutRes {
    public static final int color_picker_layout = pl.esterownik.android.ecoal.R.layout.color_picker_layout;
}
