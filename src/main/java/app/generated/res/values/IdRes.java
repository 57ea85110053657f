package app.generated.res.values;

public final class IdRes {
    public static final int okButton = pl.esterownik.android.ecoal.R.id.okButton;
    public static final int cancelButton = pl.esterownik.android.ecoal.R.id.cancelButton;
    public static final int redSlider = pl.esterownik.android.ecoal.R.id.redSlider;
    public static final int greenSlider = pl.esterownik.android.ecoal.R.id.greenSlider;
    public static final int blueSlider = pl.esterownik.android.ecoal.R.id.blueSlider;
    public static final int alphaSlider = pl.esterownik.android.ecoal.R.id.alphaSlider;
    public static final int preview = pl.esterownik.android.ecoal.R.id.preview;
}
