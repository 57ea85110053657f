/*
 * Holds one device's identity and its list of parameters, and builds a short HTML summary from
 * them. describeHtml reads the type code from parameter "t" and picks which parameters to show for
 * it. Any unrecognised type instead gets every parameter listed. Parcel writing and reading use
 * the same field order: id, model, name, description, then the parameter list. After reading, each
 * parameter is linked back to its new device.
 */
package com.teldevio.android.app.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Device implements Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must be changed
     * together.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        public Device createFromParcel(Parcel source) {
            Device device = new Device();
            device.deviceId = source.readInt();
            device.model = source.readString();
            device.name = source.readString();
            device.description = source.readString();
            device.values = source.readParcelable(ParamList.class.getClassLoader());
            // Each unparcelled parameter gets its node set to this device, since that
            // back-reference is not written into the parcel.
            for (int i = 0; i < device.values.size(); i++) {
                device.values.get(i).node = device;

            }
            return device;
        }

        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
    public int deviceId = 0;
    public String model = "";
    public String description = "";
    public String name = "";
    public Date createdAt = new Date(0);
    private ParamList values = new ParamList();


    /**
     * A missing key gives an empty string, so the summary shows empty bold tags instead of "null".
     */
    private String getStringValue(String key) {
        DeviceParam param = findValue(key);
        return param != null ? param.getDisplayValue() : "";
    }

    /**
     * The whole fragment, label included, is dropped when the key is missing; with cvd displaying
     * "X", ", Cal Date <b>{v}</b>" becomes ", Cal Date <b>X</b>".
     */
    private String replacePlaceholder(String placeholder, String key) {
        DeviceParam param = findValue(key);
        return param != null ? placeholder.replace("{v}",param.getDisplayValue()) : "";
    }

    protected void addValue(DeviceParam value) {
        values.add(value);
    }

    public String describeHtml() {
        String type = getStringValue("t");
        if (type.equals("BT1") || type.equals("BT2")
                || type.equals("BT2A")) {
            return "T: <b>" + getStringValue("temp") + "</b>"
                    + ", RH: <b>" + getStringValue("rh") + "</b>"
                    + replacePlaceholder(", Cal Date <b>{v}</b>", "cvd");

        } else if (type.equals("BT4") || type.equals("BT5") || type.equals("BT6")) {
            return "T:<b>" + getStringValue("temp") + "</b>"
                    + ", RH: <b>" + getStringValue("rh") + "</b>"
                    + ", T.ext: " + getStringValue("ext")
                    + ": <b>" + getStringValue("temp_ext") + "</b>";

        } else if (type.equals("TH2") || type.equals("TH3") || type.equals("TH3K")) {
            // Missing values fall back to defaults (-1 for the minimum, 0 otherwise); with
            // vpos_min 10, vpos_range 40 and vpos 25 the text reads "Range: 10-50/25".
            int vpos_min = hasValue("vpos_min") ? findValue("vpos_min").getRawInt(-1) : -1;
            int vpos_range = hasValue("vpos_range") ? findValue("vpos_range").getRawInt(0) : 0;
            int vpos_cal = hasValue("vpos") ? findValue("vpos").getRawInt(0) : 0;
            int step_cal = hasValue("trv_range") ? findValue("trv_range").getRawInt(0) : 0;
            return "T: " + getStringValue("vtemp")
                    + ", Range: " + vpos_min + "-" + (vpos_min + vpos_range) + "/" + vpos_cal
                    + ", Steps: " + step_cal
                    + ", F: " + getStringValue("downforce");

        } else if (type.equals("BP1") || type.equals("BP5")) {
            return "Relay: <b>" + getStringValue("out") + "</b>";

        } else if (type.equals("HB1") || type.equals("HB2") || type.equals("HB3")
                || type.equals("HB4") || type.equals("HB5")) {
            String relayInfo = "";

            // Bits 0 to 11 of "outs" are outputs 1 to 12, green when set and red when clear, and
            // bit 15 is the relay; for outs 0x8005, outputs 1 and 3 are green and the relay shows
            // ON.
            long relOuts = hasValue("outs") ? findValue("outs").getRawLong(0L) : 0L;
            for (int t=0; t<12; t++) {
                boolean state = ((1 << t) & relOuts) != 0;
                relayInfo += " <font color='#" + (state ? "009900" : "990000") + "'><b>" + (t + 1) + "</b></font>";
            }

            relayInfo += ", Relay: <b>" + (((relOuts & (1 << 15)) != 0) ? "ON" : "OFF") + "</b>";
            if (type.equals("HB3")) {
                relayInfo += "<br/>4D: <b>" + getStringValue("4d_en").toUpperCase() + "</b>";
                // Temperature and position are added only when the raw 4d_en value is exactly 1.
                if (hasValue("4d_en") && findValue("4d_en").getRawInt(0) == 1) {
                    relayInfo += " Temp: <b>" + getStringValue("4d_temp") + "</b>";
                    relayInfo += " Pos: <b>" + getStringValue("4d_pos") + "</b>/<b>" + getStringValue("4d_mpos") + "</b>";
                }
            }

            return relayInfo;
        } else {
            // Lists every parameter as "tid = value" on its own line, after the unknown type code.
            String info = "";
            for (int t=0; t<getValueCount(); t++) {
                DeviceParam rec = getValueAt(t);
                info += "<br/>" + rec.tid + " = " + rec.getDisplayValue();
            }

            return "Unknow type: <b>" + type + "</b>" + info;
        }
    }

    /**
     * Gives "name - description", or just the name when the description is empty.
     */
    public String getTitle() {
        String info = "";
        if (!description.isEmpty()) info = " - " + description;
        return name + info;
    }

    public DeviceParam getValueAt(int index) {
        return values.get(index);
    }

    public DeviceParam findValue(String key) {
        return values.findByTid(key);
    }

    public int getValueCount() {
        return values.size();
    }

    public boolean hasValue(String key) {
        return findValue(key) != null;
    }

    public boolean isEnabled() {

        // Only ids other than 0 and below 100 need parameter "s" to be raw "1"; id 0 and ids of
        // 100 or more always count as enabled.
        if (deviceId != 0 && deviceId < 100) {
            DeviceParam enabled = findValue("s");
            return(enabled != null && enabled.getRawValue().equals("1"));
        } else {
            return true;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deviceId);
        dest.writeString(model);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeParcelable(values, flags);
    }
}
