/*
 * A mutable chart line record that can be written to and rebuilt from an Android Parcel.
 * writeToParcel and the Parcel constructor must handle the fields in the same order and with the
 * same types, and CREATOR is how the platform calls that constructor.
 */
package pl.dorbezo.android.chart;

import android.os.Parcel;
import android.os.Parcelable;

public class ChartLine implements Parcelable {
    public String label;
    public boolean selected;
    public boolean visible;
    public int index;
    public float width;
    public double value;
    public int count;
    public boolean enabled;
    public int color;
    public int axisIndex;
    public boolean showLabel;
    public boolean labelLeft;

    public ChartLine() {
        this.label = "";
        this.selected = false;
        this.visible = true;
        // The index starts at -1 until a caller assigns one.
        this.index = -1;
        this.width = 2.0F;
        this.value = 0;
        this.count = 0;
        this.enabled = false;
    }

    /**
     * Assigns the same defaults as the public constructor and then overwrites every field from the
     * parcel.
     */
    protected ChartLine(Parcel in) {
        this.label = "";
        this.selected = false;
        this.visible = true;
        this.index = -1;
        this.width = 2.0F;
        this.value = 0;
        this.count = 0;
        this.enabled = false;
        // Parcel strings keep null, so a label written as null comes back as null despite the
        // empty-string default.
        this.label = in.readString();
        // Any nonzero byte reads as true, matching the 1 or 0 written for booleans.
        this.selected = in.readByte() != 0;
        this.visible = in.readByte() != 0;
        this.index = in.readInt();
        this.width = in.readFloat();
        this.value = in.readDouble();
        this.count = in.readInt();
        this.enabled = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeByte((byte) (this.selected ? 1 : 0));
        dest.writeByte((byte) (this.visible ? 1 : 0));
        dest.writeInt(this.index);
        dest.writeFloat(this.width);
        dest.writeDouble(this.value);
        dest.writeInt(this.count);
        dest.writeByte((byte) (this.enabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Zero reports that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this field by name on Parcelable classes, and newArray gives a typed array for
     * unparcelling lists.
     */
    public static final Creator<ChartLine> CREATOR = new Creator<ChartLine>() {
        @Override
        public ChartLine createFromParcel(Parcel in) {
            return new ChartLine(in);
        }

        @Override
        public ChartLine[] newArray(int size) {
            return new ChartLine[size];
        }
    };
}
