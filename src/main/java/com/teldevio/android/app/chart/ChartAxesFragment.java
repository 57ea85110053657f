/*
 * Lets the user edit the left and right axes of the chart schema held by the host
 * ChartSchemaActivity. onCreateView binds each axis's name, colour, min and max widgets into an
 * AxisViews holder. onResume copies the schema's axes into those widgets. onPause, or any caller
 * of saveAxes, copies the edited values back into the same schema object. A NaN limit means the
 * axis has no fixed minimum or maximum.
 */
package com.teldevio.android.app.chart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pl.esterownik.android.ecoal.R;

public class ChartAxesFragment extends Fragment {

    /**
     * Each holder groups the six widgets of one axis; its fields stay null until onCreateView has
     * run, so reading or writing axes earlier would fail.
     */
    private AxisViews leftAxis = new AxisViews();
    private AxisViews rightAxis = new AxisViews();

    public ChartAxesFragment() {
        // Required empty public constructor
    }

    /**
     * Copies one axis back into the schema, turning an unticked limit box into NaN so that "no
     * limit" survives the round trip.
     */
    private void readAxisFromViews(AxisViews views, ChartSchema.ChartAxis axis) {
        axis.axisName = views.nameView.getEditableText().toString();
        // The colour is read from the tag rather than the view, because writeAxisToViews stores
        // the int there; onResume always runs before onPause, so the tag is set before this
        // unboxing.
        axis.axisColor = (int)views.colorView.getTag();
        // Example: box ticked with "12.5" gives 12.5; box unticked gives NaN whatever the field
        // holds.
        axis.minValue = views.minScaleEnable.isChecked() ? readScale(views.minScaleValue) : Double.NaN;
        axis.maxValue = views.maxScaleEnable.isChecked() ? readScale(views.maxScaleValue) : Double.NaN;
    }

    /** An empty or half-typed value sets no limit (NaN), as an unticked box does. */
    private double readScale(EditText et) {
        try {
            return Double.parseDouble(et.getEditableText().toString());
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    /**
     * The field starts disabled and then follows the box, so a limit value can only be typed while
     * its box is ticked.
     */
    private void linkCheckBoxToField(CheckBox cb, final EditText et) {

        et.setEnabled(false);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                et.setEnabled(isChecked);
            }
        });
    }

    /**
     * Shows one axis in its widgets; the check boxes are linked in onCreateView before this runs
     * in onResume, so setChecked here also enables or disables the value fields.
     */
    private void writeAxisToViews(AxisViews views, ChartSchema.ChartAxis axis) {
        views.nameView.setText(axis.axisName);
        views.colorView.setBackgroundColor(axis.axisColor);
        views.colorView.setTag(axis.axisColor);
        views.minScaleEnable.setChecked(!Double.isNaN(axis.minValue));
        // A NaN limit leaves the box unticked and puts "0" in the field as a starting value; 5.0
        // is shown as "5.0".
        views.minScaleValue.setText(!Double.isNaN(axis.minValue) ? Double.toString(axis.minValue) : "0");
        views.maxScaleEnable.setChecked(!Double.isNaN(axis.maxValue));
        views.maxScaleValue.setText(!Double.isNaN(axis.maxValue) ? Double.toString(axis.maxValue) : "0");
    }

    /**
     * Assumes the host activity is a ChartSchemaActivity; the schema object is shared with the
     * other fragments of that activity, not copied.
     */
    public ChartSchema getSchema() {
        return ((ChartSchemaActivity)getActivity()).schema;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chartschema_axes, container, false);
        
        leftAxis.nameView = (TextView)view.findViewById(R.id.txt_chartschema_axis_left_name);
        leftAxis.colorView = (TextView)view.findViewById(R.id.txt_chartschema_axis_left_color);
        leftAxis.minScaleEnable = (CheckBox)view.findViewById(R.id.cb_chartschema_axis_left_minscaleenable);
        leftAxis.minScaleValue = (EditText)view.findViewById(R.id.et_chartschema_axis_left_minscalevalue);
        leftAxis.maxScaleEnable = (CheckBox)view.findViewById(R.id.cb_chartschema_axis_left_maxscaleenable);
        leftAxis.maxScaleValue = (EditText)view.findViewById(R.id.et_chartschema_axis_left_maxscalevalue);

        rightAxis.nameView = (TextView)view.findViewById(R.id.txt_chartschema_axis_right_name);
        rightAxis.colorView = (TextView)view.findViewById(R.id.txt_chartschema_axis_right_color);
        rightAxis.minScaleEnable = (CheckBox)view.findViewById(R.id.cb_chartschema_axis_right_minscaleenable);
        rightAxis.minScaleValue = (EditText)view.findViewById(R.id.et_chartschema_axis_right_minscalevalue);
        rightAxis.maxScaleEnable = (CheckBox)view.findViewById(R.id.cb_chartschema_axis_right_maxscaleenable);
        rightAxis.maxScaleValue = (EditText)view.findViewById(R.id.et_chartschema_axis_right_maxscalevalue);

        linkCheckBoxToField(leftAxis.minScaleEnable, leftAxis.minScaleValue);
        linkCheckBoxToField(leftAxis.maxScaleEnable, leftAxis.maxScaleValue);
        linkCheckBoxToField(rightAxis.minScaleEnable, rightAxis.minScaleValue);
        linkCheckBoxToField(rightAxis.maxScaleEnable, rightAxis.maxScaleValue);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause means edits reach the shared schema whenever this page leaves the
        // screen.
        saveAxes();
    }

    public void saveAxes() {
        readAxisFromViews(leftAxis, getSchema().leftAxis);
        readAxisFromViews(rightAxis, getSchema().rightAxis);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up any change another fragment made to the same schema
        // while this one was paused.
        writeAxisToViews(leftAxis, getSchema().leftAxis);
        writeAxisToViews(rightAxis, getSchema().rightAxis);
    }

    class AxisViews {
        TextView nameView;
        TextView colorView;
        CheckBox minScaleEnable;
        EditText minScaleValue;
        CheckBox maxScaleEnable;
        EditText maxScaleValue;
    }
}
