/*
 * Lets the user pick a colour with a hue ring (ColorPickerView) and an intensity seek bar. The
 * result reaches OnColorSelectedListener only when OK is pressed; Cancel just dismisses. onCreate
 * wires the view and the bar together. The view calls onColorChanged when the hue or intensity
 * changes, which recolours the bar's black-to-hue-to-white gradient, and user drags on the bar
 * feed intensity back into the view.
 */
package pl.dorbezo.android.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import pl.dorbezo.android.chart.R;

public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, ColorPickerView.OnColorChangedListener, android.view.View.OnClickListener {
    private GradientDrawable gradientDrawable;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    protected OnColorSelectedListener listener;
    private int initialColor = Color.RED;

    private SeekBar intensityBar;

    private ColorPickerView picker;

    public ColorPickerDialog(Context context, int color,
                             OnColorSelectedListener listener) {
        super(context);

        // The initial colour is only stored here; it reaches the picker in onCreate, once the view
        // exists.
        this.initialColor = color;
        this.listener = listener;
    }

    @Override
    public void onColorChanged(int c) {
        gradientDrawable.setColors(new int[]{Color.BLACK, picker.getColorV(), Color.WHITE});
        intensityBar.setProgressDrawable(gradientDrawable);

        intensityBar.requestLayout();


        int progress = picker.getIntensity();
        // Stepping progress through 0 and 1 before the real value makes sure progress actually
        // changes, so the bar refreshes with the new drawable even when the intensity is the same.
        intensityBar.setProgress(0);
        intensityBar.setProgress(1);
        intensityBar.setProgress(progress);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_button)
            dismiss();

        // The listener receives picker.getColor(), the colour with intensity applied, not the pure
        // hue.
        if (v.getId() == R.id.ok_button) {
            if (listener != null)
                listener.onColorSelected(picker.getColor());
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_picker_dialog);

        picker = (ColorPickerView) findViewById(R.id.color_picker);
        picker.listener = this;
        picker.setColor(initialColor);

        intensityBar = (SeekBar) findViewById(R.id.intensity_bar);
        intensityBar.setOnSeekBarChangeListener(this);
        intensityBar.setProgress(picker.getIntensity());

        gradientDrawable = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.intensity_gradient);
        // The black, full hue, white stops mirror getColor's mapping, where intensity 0 is black,
        // 100 is the pure hue and 200 is white.
        gradientDrawable.setColors(new int[]{Color.BLACK, picker.getColorV(), Color.WHITE});
        gradientDrawable.setSize(200, 10);
        intensityBar.setProgressDrawable(gradientDrawable);
        intensityBar.requestLayout();


        findViewById(R.id.ok_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);

        // Syncs the bar once at start, before any callback from the view; it must follow the
        // gradientDrawable assignment, which onColorChanged uses.
        onColorChanged(initialColor);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only user drags are forwarded. The setProgress calls in onColorChanged arrive with
        // fromUser false, which keeps the view and the bar from updating each other in a loop.
        if (fromUser) {
            picker.setIntensity(progress);
            picker.refresh();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
