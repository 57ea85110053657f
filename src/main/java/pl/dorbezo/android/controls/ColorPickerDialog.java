/*
 * Shows a modal dialog with four 0–255 sliders for alpha, red, green and blue that edit a color,
 * starting from the value given to the constructor. onCreate inflates the layout, sets the sliders
 * from that color and then registers the dialog as the listener for the sliders and both buttons.
 * Each slider change repaints the preview from all four sliders. OK packs the four slider
 * positions into one ARGB int, hands it to the color listener and closes the dialog; Cancel only
 * closes it.
 */
package pl.dorbezo.android.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import pl.esterownik.android.ecoal.R;

public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, android.view.View.OnClickListener {


	public interface ColorListener{
		public void onColorSelected(int color);
	}
	
	int initialColor;
	/**
	 * Receives the final color when OK is pressed; it is called without a null check, so one must
	 * be set before the dialog can be confirmed.
	 */
	private ColorListener colorListener;
	private ColorListener progressListener; 	
	
	SeekBar redSlider;
	SeekBar greenSlider;
	SeekBar blueSlider;
	SeekBar alphaSlider;
	ImageView preview;
	Button okButton;
	Button cancelButton;


	public void setColorListener(ColorListener listener)
	{
		this.colorListener = listener;
	}

	@Override
	public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.okButton){
        	// Color.argb takes alpha first, so the slider order here must stay alpha, red, green,
        	// blue; e.g. positions 255, 255, 0, 0 give opaque red 0xFFFF0000.
        	colorListener.onColorSelected(Color.argb(alphaSlider.getProgress(), redSlider.getProgress(), greenSlider.getProgress(), blueSlider.getProgress()));
            dismiss();
        }
        else if (id == R.id.cancelButton){
            dismiss();                
        }		
	}


	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_picker_layout);

        redSlider = (SeekBar) findViewById(R.id.redSlider);
        greenSlider = (SeekBar) findViewById(R.id.greenSlider);
        blueSlider = (SeekBar) findViewById(R.id.blueSlider);
        alphaSlider = (SeekBar) findViewById(R.id.alphaSlider);        
        okButton = (Button) findViewById(R.id.okButton);
        cancelButton= (Button) findViewById(R.id.cancelButton);
        preview= (ImageView) findViewById(R.id.preview);
               
        
        // Splits the initial color into channels so each slider can start at its own 0–255
        // component.
        int alpha = Color.alpha(initialColor);
        int red = Color.red(initialColor);
        int blue = Color.blue(initialColor);
        int green = Color.green(initialColor);
        
        // Listeners are attached only after the sliders are positioned, so the setProgress calls
        // below never reach onProgressChanged; the preview is therefore colored directly here.
        preview.setBackgroundColor(Color.argb(alpha,red,green,blue));
        redSlider.setProgress(red);
        greenSlider.setProgress(green);
        blueSlider.setProgress(blue);
        alphaSlider.setProgress(alpha);
        
        redSlider.setOnSeekBarChangeListener(this);
        greenSlider.setOnSeekBarChangeListener(this);
        blueSlider.setOnSeekBarChangeListener(this);
        alphaSlider.setOnSeekBarChangeListener(this);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        // The back key and outside touches do not close the dialog, so only OK or Cancel can
        // dismiss it.
        setCancelable(false);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
    	// Rebuilds the color from all four sliders rather than only the one that moved, so the
    	// preview always matches the full slider state.
    	preview.setBackgroundColor(Color.argb(alphaSlider.getProgress(),redSlider.getProgress(), greenSlider.getProgress(), blueSlider.getProgress()));
    	
        if(progressListener != null)
        	progressListener.onColorSelected(Color.argb(alphaSlider.getProgress(),redSlider.getProgress(), greenSlider.getProgress(), blueSlider.getProgress()));

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}


}
