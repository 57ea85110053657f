/*
 * Lists every device value whose key contains "|chart|" as a row that can be ticked, and edits the
 * given ChartSchema in place as the user taps. loadSchema must run first. It walks all devices,
 * builds one ChartSourceItem per chart value and links each item to the schema's existing
 * register, if there is one. getView draws each item. Its click handlers add or remove the
 * register in schema.params, or change its colour, axis or width, and then call
 * notifyDataSetChanged so the row is redrawn from the new state. The schema reference is kept
 * rather than copied, so the caller sees every change.
 */
package com.teldevio.android.app.chart;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;

import java.util.ArrayList;

import pl.esterownik.android.ecoal.R;
import pl.dorbezo.android.controls.ColorPickerDialog;

public class ChartSchemaRegisterAdapter extends BaseAdapter {

    /**
     * Replaced by loadSchema. The row handlers add to and remove from this object's params list,
     * so it is the same instance the caller passed in.
     */
    private ChartSchema schema = new ChartSchema();
    /**
     * Holds one entry per chart value, in device order and then value order. getCount, getItem and
     * getView index it by list position.
     */
    private ArrayList<ChartSourceItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Kept for the colour picker dialog and for the axis label strings.
     */
    private Context context;

    /**
     * Internal class holding schema items
     */
    class ChartSourceItem {
        public String deviceName;
        public String registerName;
        /**
         * Comes from the owning node's deviceId and later becomes the register's paramId.
         * registerKey carries the value's tid into subId. findParam is queried with the same pair.
         */
        public int registerId;
        public String registerKey;
        /**
         * The schema register that plots this value, or null when the value is not charted.
         * getView ticks the checkbox exactly when this is non-null.
         */
        public ChartSchema.ChartSchemaRegister chartLine;
    }


    public ChartSchemaRegisterAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Devices are visited by index from 0 to getDevices().size() - 1 and fetched with
     * getDeviceAt. The list is rebuilt from scratch.
     */
    public void loadSchema(DeviceApi connection, ChartSchema schema) {
        this.schema = schema;
        items.clear();
        DeviceParam param;
        for(int i=0; i<connection.getDevices().size(); i++) {
            for(int j=0; j<connection.getDeviceAt(i).getValueCount(); j++) {
                param = connection.getDeviceAt(i).getValueAt(j);
                // Only values whose key contains the "|chart|" marker are offered. All other
                // values are skipped.
                if(param.key.contains("|chart|")) {
                    ChartSourceItem si = new ChartSourceItem();
                    si.deviceName = param.node.description;
                    si.registerName = param.label;
                    si.registerId = param.node.deviceId;
                    si.registerKey = param.tid;
                    // Links the item to an existing register when the loaded schema already plots
                    // this value, so the row starts out ticked.
                    si.chartLine = this.schema.findParam(si.registerId, si.registerKey);
                    items.add(si);
                }
            }
        }
    }


    @Override
    public int getCount() {
        return this.items.size();
    }


    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the tags and listeners from its earlier item. The steps below
        // rebind them to the current item.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.adapter_chartschema_register_list_row, null);
        }

        ChartSourceItem item = (ChartSourceItem)getItem(position);

        CheckBox cbEnabled = (CheckBox)convertView.findViewById(R.id.chartschema_source_Enabled);
        TextView txtDevName = (TextView)convertView.findViewById(R.id.chartschema_source_register_DevName);
        TextView txtRegName = (TextView)convertView.findViewById(R.id.chartschema_source_register_RegName);
        TextView txtColor = (TextView)convertView.findViewById(R.id.chartschema_source_register_Color);
        TextView txtAxis = (TextView)convertView.findViewById(R.id.chartschema_source_register_Axis);
        TextView txtWidth = (TextView)convertView.findViewById(R.id.chartschema_source_register_Width);


        txtDevName.setText(item.deviceName);
        txtRegName.setText(item.registerName);

        // Listeners read the item back from the view's tag instead of capturing the position. This
        // way they act on whatever item the view was last bound to.
        convertView.setTag(item);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ChartSourceItem selectedItem = (ChartSourceItem) v.getTag();
                    // A tap toggles the row. An existing register is removed from the schema;
                    // otherwise a new one is added with opaque red (0xFFFF0000 in ARGB) and
                    // thickness 2.
                    if (selectedItem.chartLine != null) {
                        schema.params.remove(selectedItem.chartLine);
                        selectedItem.chartLine = null;
                    } else {
                        selectedItem.chartLine = new ChartSchema.ChartSchemaRegister();
                        selectedItem.chartLine.subId = selectedItem.registerKey;
                        selectedItem.chartLine.paramId = selectedItem.registerId;
                        selectedItem.chartLine.color = Color.RED;
                        selectedItem.chartLine.thickness = 2;
                        schema.params.add(selectedItem.chartLine);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Redraws the rows so the checkbox and the style fields follow the new chartLine
                // state.
                notifyDataSetChanged();
            }
        });

        // An unplotted row shows an unticked box, no colour, and empty axis and width text. Its
        // style fields drop the listeners of an earlier plotted item, so a tap on them ticks the row.
        if (item.chartLine == null) {
            txtColor.setBackgroundColor(Color.TRANSPARENT);
            txtAxis.setText("");
            txtWidth.setText("");
            cbEnabled.setChecked(false);
            txtColor.setOnClickListener(null);
            txtColor.setClickable(false);
            txtAxis.setOnClickListener(null);
            txtAxis.setClickable(false);
            txtWidth.setOnClickListener(null);
            txtWidth.setClickable(false);

        } else {
            cbEnabled.setChecked(true);
            txtColor.setBackgroundColor(item.chartLine.color);
            txtColor.setTag(item);
            txtColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        // The picker opens on the current colour. The chosen colour is written to
                        // the register only when onColorSelected fires, not when the dialog is
                        // shown.
                        ColorPickerDialog dlg = new ColorPickerDialog(context, ((ChartSourceItem) v.getTag()).chartLine.color);
                        dlg.setColorListener(new ColorPickerDialog.ColorListener() {
                            @Override
                            public void onColorSelected(int color) {
                                ((ChartSourceItem) v.getTag()).chartLine.color = color;
                                notifyDataSetChanged();
                            }
                        });
                        dlg.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    notifyDataSetChanged();
                }
            });
            txtAxis.setTag(item);
            // Axis 0 is labelled left and any other value right. A tap turns 0 into 1 and anything
            // else into 0.
            txtAxis.setText((item.chartLine.axis == 0 ? context.getString(R.string.chartSchemaAxisLeft) : context.getString(R.string.chartSchemaAxisRight)));
            txtAxis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChartSourceItem) v.getTag()).chartLine.axis = (((ChartSourceItem) v.getTag()).chartLine.axis == 0 ? 1 : 0);
                    notifyDataSetChanged();
                }
            });
            txtWidth.setTag(item);
            txtWidth.setText(""+item.chartLine.thickness);
            txtWidth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The width cycles through 1 to 5. A tap on 5 gives 6, which the check below
                    // wraps to 1, while a tap on 2 simply gives 3.
                    try {
                        ((ChartSourceItem) v.getTag()).chartLine.thickness++;
                        if (((ChartSourceItem) v.getTag()).chartLine.thickness > 5)
                            ((ChartSourceItem) v.getTag()).chartLine.thickness = 1;

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }

}
