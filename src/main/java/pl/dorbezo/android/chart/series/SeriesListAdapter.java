/*
 * Backs a list with one row per entry in chart.series, each showing a colour swatch and a name
 * checkbox. Tapping the swatch opens a ColorPickerDialog whose result is written straight into the
 * series and onto the swatch. Toggling the checkbox sets the series' enabled flag. Rows are
 * recycled, so each row stores its series as the view tag and the listeners read it from there.
 */
package pl.dorbezo.android.chart.series;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import pl.dorbezo.android.chart.R;
import pl.dorbezo.android.chart.VenChart;
import pl.dorbezo.android.colorpicker.ColorPickerDialog;

public class SeriesListAdapter extends BaseAdapter {
	private VenChart chart;
	private LayoutInflater inflater;

	public SeriesListAdapter(VenChart chart) {
		this.chart = chart;
		this.inflater = LayoutInflater.from(chart.getContext());
	}

	@Override
	public int getCount() {
		return chart.series.size();
	}

	@Override
	public Object getItem(int position) {
		return chart.series.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change when the series list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.series_list_item, null);

		final TextView colorView = (TextView) convertView.findViewById(R.id.series_color);
		CheckBox nameView = (CheckBox) convertView.findViewById(R.id.series_name);

		final DataSeries series = (DataSeries) getItem(position);

		colorView.setTag(series);
		colorView.setBackgroundColor(series.color);

		colorView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				// The series comes from the view tag, so a recycled row edits the series it
				// currently shows.
				final DataSeries clicked = (DataSeries) view.getTag();

				Dialog dialog = new ColorPickerDialog(chart.getContext(), clicked.color, new ColorPickerDialog.OnColorSelectedListener() {

					@Override
					public void onColorSelected(int color) {
						clicked.color = color;
						view.setBackgroundColor(color);
					}
				});

				dialog.setTitle(series.name);
				dialog.show();

			}
		});

		nameView.setText(series.name);
		nameView.setTag(series);

		nameView.setChecked(series.enabled);
		// The tag is set before setChecked. So if a recycled row still carries this listener, the
		// change it fires writes the series' own enabled value back to it.
		nameView.setOnCheckedChangeListener(checkedListener);

		return convertView;

	}

	/**
	 * One shared listener serves every row and finds its series through the checkbox tag.
	 */
	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton view, boolean state) {
			((DataSeries) ((CheckBox) view).getTag()).enabled = state;
		}

	};

}
