/*
 * Holds one device parameter: its identity, access string, limits, and a raw value that setValue
 * turns into display text according to the parameter type. Choices and flags added through
 * addChoice and addFlag drive how enum, multichoice, alarm and flags values are rendered, and
 * alarm values also rebuild the alarms list. The object is passed around as a Parcelable, writing
 * its fields in a fixed order that createFromParcel reads back in the same order. The numeric
 * getters parse the stored strings and return a caller default when parsing fails.
 */
package com.teldevio.android.app.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.io.Serializable;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DeviceParam implements Parcelable, Serializable, Cloneable {
    /**
     * Default one-decimal format for float and at10 values. For example, 21.46 shows as 21.5
     * (DecimalFormat rounds half-even and uses the default locale's separators).
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("0.0");

    /**
     * The reading order must match writeToParcel exactly; flagList and node are not written, so
     * they come back empty and null.
     */
    public static final Parcelable.Creator<DeviceParam> CREATOR
            = new Parcelable.Creator<DeviceParam>() {
        public DeviceParam createFromParcel(Parcel in) {
            DeviceParam device = new DeviceParam();
            device.key = in.readString();
            device.type = in.readString();
            device.tid = in.readString();
            device.privilege = in.readString();
            device.label = in.readString();
            device.unit = in.readString();
            device.displayValue = in.readString();
            device.rawValue = in.readString();
            device.valueMin = in.readString();
            device.valueMax = in.readString();
            device.valueExtra = in.readString();
            device.extraText = in.readString();
            device.format = in.readString();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                // Java evaluates arguments left to right, so mask, level and text are read in the
                // order they were written.
                device.alarms.add(new AlarmItem(in.readInt(), in.readInt(), in.readString()));
            }
            n = in.readInt();
            for (int i = 0; i < n; i++) {
                device.choices.add(new ChoiceEntry(in.readString(), in.readString(), in.readString()));
            }
            return device;
        }

        public DeviceParam[] newArray(int size) {
            return new DeviceParam[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeString(type);
        out.writeString(tid);
        out.writeString(privilege);
        out.writeString(label);
        out.writeString(unit);
        out.writeString(displayValue);
        out.writeString(rawValue);
        out.writeString(valueMin);
        out.writeString(valueMax);
        out.writeString(valueExtra);
        out.writeString(extraText);
        out.writeString(format);
        out.writeInt(alarms.size());
        for (AlarmItem ai : alarms) {
            out.writeInt(ai.mask);
            out.writeInt(ai.level);
            out.writeString(ai.text);
        }
        out.writeInt(choices.size());
        for (ChoiceEntry explParam : choices) {
            out.writeString(explParam.value);
            out.writeString(explParam.label);
            out.writeString(explParam.extra);
        }
    }

    public String key = "";
    protected String type = "text"; // typ parametru
    public String tid = "";
    public String label = ""; // nazwa parametru
    public String unit = ""; // tekst oznaczający jednostkę, np. "°C"
    /**
     * Four characters, one per role position read by AccessRight.forRole; "----" gives none for
     * every role.
     */
    String privilege = "----";
    private String displayValue = "";
    String rawValue = ""; // surowa wartość, bez przekształceń
    String valueMin = "";
    String valueMax = "";
    String valueExtra = "";
    String extraText = "";
    String format = "";

    public String getDisplayValue() {
        return displayValue;
    }

    /**
     * The unit is appended only when it is requested and both parts are non-empty, for example
     * "21.5" and "°C" give "21.5 °C".
     */
    public String getDisplayValueWithUnit(boolean withUnit) {
        return displayValue + ((withUnit && !unit.isEmpty() && !displayValue.isEmpty()) ? (" " + unit) : "");
    }

    public Device node = null; // wskaźnik na Device-node

    public static class ChoiceEntry {
        public ChoiceEntry(String value, String label, String extra) {
            this.value = value;
            this.label = label;
            this.extra = extra;
        }

        public int getIntValue() {
            return Integer.parseInt(value);
        }

        public String value;
        public String label;
        public String extra;
        /**
         * Alarm severity set by addChoice, or -1 when none was given; it is passed to AlarmItem as
         * its level.
         */
        public int levelIndex = -1;
    }

    public class FlagEntry {
        public String name;
        public int bit;
        public String onText;
        public String offText;
    }

    private ArrayList<ChoiceEntry> choices = new ArrayList<>();
    private ArrayList<AlarmItem> alarms = new ArrayList<>();

    public ArrayList<ChoiceEntry> getChoices() {
        return choices;
    }

    /**
     * Accepts a decimal comma, so "2,5" parses as 2.5. Empty or unparseable text returns def.
     */
    public float getValueMaxFloat(float def) {
        try {
            return Float.parseFloat(valueMax.replace(",", "."));
        }
        catch (Exception ignored) {
        }
        return def;
    }

    public float getValueMinFloat(float def) {
        try {
            return Float.parseFloat(valueMin.replace(",", "."));
        }
        catch (Exception ignored) {
        }
        return def;
    }

    public float getValueExtraFloat(float def) {
        try {
            return Float.parseFloat(valueExtra.replace(",", "."));
        }
        catch (Exception ignored) {
        }
        return def;
    }

    public String getRawValue() {
        return rawValue;
    }

    public String getType() {
        return type;
    }

    /**
     * Null or empty input clears both values. Otherwise rawValue takes the input and displayValue
     * is built by type. The numeric branches parse the value and throw NumberFormatException on
     * non-numeric input. Unknown types fall back to URL-decoded text.
     */
    public void setValue(DeviceApi api, String value) {
        if (value != null && !value.isEmpty()) {
            rawValue = value;
            if (type.equals("enum")) {
                for (ChoiceEntry c : choices) {
                    // An extra of the form "N|name" replaces the label with the display value that
                    // api.getDevice(N).findValue(name) returns. A failed lookup is logged and the
                    // old label kept.
                    if (c.extra != null && !c.extra.equals("")) {
                        try {
                            String[] m = c.extra.split("\\|");
                            c.label = api.getDevice(Integer.parseInt(m[0])).findValue(m[1]).getDisplayValue();
                        } catch (Exception e) {
                            RemoteLogger.logDebug("REG", "Bład parsowania dv = " + c.extra);
                            e.printStackTrace();
                        }
                    }
                    // Compared with the URL-decoded value. If several choices match, the last one
                    // wins; if none match, displayValue keeps its previous text.
                    if (c.value.equals(URLDecoder.decode(value))) {
                        displayValue = c.label;
                    }
                }
            }
            else if (type.equals("flags")) {
                // Each flag adds one line, "name: " followed by its on or off text for its bit.
                // For example, value 5 with flags on bits 0 and 1 shows on for bit 0 and off for
                // bit 1.
                int val = Integer.parseInt(value);
                displayValue = "";
                for (int i = 0; i < flagList.size(); i++) {
                    displayValue += (displayValue.isEmpty() ? "" : "\n") + flagList.get(i).name + ": ";
                    if ((val & (1 << flagList.get(i).bit)) != 0) {
                        displayValue += flagList.get(i).onText;
                    }
                    else {
                        displayValue += flagList.get(i).offText;
                    }
                }
            }
            else if (type.equals("multichoice")) {
                // Each choice's value is a bit number, and the labels of set bits are joined with
                // commas. For example, value 6 selects the choices for bits 1 and 2; no match
                // shows "---".
                int val = Integer.parseInt(value);
                displayValue = "";
                for (int i = 0; i < choices.size(); i++) {
                    ChoiceEntry t = choices.get(i);
                    if ((val & (1 << t.getIntValue())) != 0) {
                        displayValue += (displayValue.isEmpty() ? "" : ", ") + t.label;
                    }
                }
                if (displayValue.isEmpty()) {
                    displayValue = "---";
                }
            }
            else if (type.equals("float")) {
                // The literal "nan" is kept as is so getRawFloat can return NaN.
                if (value.equals("nan")) {
                    displayValue = "nan";
                    rawValue = "nan";
                }
                else {
                    try {
                        float f = Float.parseFloat(value);
                        // A per-parameter DecimalFormat pattern overrides the default one; a
                        // number that cannot be parsed is shown verbatim.
                        if (!format.isEmpty()) {
                            DecimalFormat df = new DecimalFormat(format);
                            displayValue = df.format(f);
                        }
                        else {
                            displayValue = decimalFormat.format(f);
                        }
                    }
                    catch (Exception e) {
                        displayValue = value;
                    }
                }
            }
            else if (type.equals("alarm")) {
                displayValue = "";
                alarms.clear();
                // Each choice value is a bit mask, and each choice whose bits intersect the value
                // becomes an AlarmItem and a text line. For example, value 3 with choices 1 and 4
                // yields only choice 1.
                long alarmMask = Long.parseLong(value);
                for (ChoiceEntry c : choices) {
                    int elemFlag = Integer.parseInt(c.value);
                    if ((elemFlag & alarmMask) != 0) {
                        alarms.add(new AlarmItem(elemFlag, c.levelIndex, c.label));
                        displayValue += (displayValue.isEmpty() ? "" : "\n") + c.label;
                    }
                }
            }
            else if (type.equals("weeklytable")) {
                displayValue = "";
            }
            else if (type.equals("unixtime")) {
                // The value is in seconds and is scaled to milliseconds; "0" shows "---". Without
                // a format, SimpleDateFormat's default locale pattern is used.
                if (!value.equals("0")) {
                    if (format == null || format.isEmpty()) {
                        SimpleDateFormat sdf = new SimpleDateFormat();
                        displayValue = sdf.format(new Date(Long.parseLong(value)*1000));
                    }
                    else {
                        SimpleDateFormat sdf = new SimpleDateFormat(format);
                        displayValue = sdf.format(new Date(Long.parseLong(value)*1000));
                    }
                }
                else {
                    displayValue = "---";
                }
            }
            else if (type.equals("string.mac")) {
                displayValue = AppUtils.formatMacAddress(rawValue);
            }
            else if (type.equals("text")) {
                // Text keeps no raw value, only the decoded display string.
                rawValue = "";
                displayValue = URLDecoder.decode(value);
            }
            else if (type.equals("at1")) {
                rawValue = value;
                // Values of 150 or more show "---"; for example "42" shows 42.
                if (Short.parseShort(value) < 150) {
                    displayValue = value;
                }
                else {
                    displayValue = "---";
                }            }
            else if (type.equals("at10")) {
                rawValue = value;
                // Stored in tenths, so "215" shows 21.5; results of 150 or more show "---".
                float v = Float.parseFloat(value)/10.0f;
                if (v < 150) {
                    displayValue = decimalFormat.format(v);
                }
                else {
                    displayValue = "---";
                }
            }
            else {
                displayValue = URLDecoder.decode(value);
            }
        }
        else {
            rawValue = "";
            displayValue = "";
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * level, when given, must parse as an integer and becomes the alarm level used by setValue.
     */
    protected void addChoice(String value, String level, String txt, String extra) {
        choices.remove(value);
        ChoiceEntry c = new ChoiceEntry(value, txt, extra);
        if (level != null && !level.isEmpty()) {
            c.levelIndex = Integer.parseInt(level);
        }
        choices.add(c);
    }

    protected ArrayList<FlagEntry> flagList = new ArrayList<>();

    /**
     * id is the bit number that setValue tests for this flag.
     */
    protected void addFlag(int id, String txt, String on, String off) {
        FlagEntry fe = new FlagEntry();
        fe.bit = id;
        fe.name = txt;
        fe.onText = on;
        fe.offText = off;
        flagList.add(fe);
    }

    public AccessRight getAccessRight(Privilege privilegiesLevel) {
        return AccessRight.forRole(privilege, privilegiesLevel);
    }

    public ArrayList<AlarmItem> getAlarms() {
        return alarms;
    }

    public String[] getAlarmNames() {
        String[] items = new String[alarms.size()];
        for (int i = 0; i < alarms.size(); i++) {
            items[i] = alarms.get(i).text;
        }
        return items;
    }

    /**
     * "nan" is mapped before parsing; any other failure returns def.
     */
    public float getRawFloat(float def) {
        try {
            if (rawValue.equals("nan")) {
                return Float.NaN;
            }
            return Float.parseFloat(rawValue);
        }
        catch (Exception ignored) {
        }
        return def;
    }

    public int getRawInt(int def) {
        try {
            return Integer.parseInt(rawValue);
        }
        catch (Exception ignored) {
        }
        return def;
    }

    @Override
    public String toString() {
        return "Tid: " + tid + ", Value = " + getRawValue() + ", Priv: " + privilege
                + ", ValueMin: " + valueMin + ", ValueMax: " + valueMax;
    }

    /**
     * def is overwritten only when parsing succeeds, so a failure returns the caller's value.
     */
    public long getRawLong(long def) {
        try {
            def = Long.parseLong(rawValue);
        }
        catch (Exception ignored) {
        }
        return def;
    }
}
