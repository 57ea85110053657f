/*
 * Holds a single chart sample: x and y values, an optional per-point colour flagged by hasColor,
 * and a label. It can be written to and rebuilt from a Parcel, and sorts by x.
 */
package pl.dorbezo.android.chart.series;

import android.os.Parcel;
import android.os.Parcelable;

public class DataPoint implements Parcelable, Comparable<DataPoint> {
	public double xValue;
	public double yValue;
	public int color;
	public boolean hasColor = false;
	public String label = "";

	/**
	 * Only this three-argument constructor sets hasColor; the two-argument one leaves the colour
	 * at 0 and the label empty.
	 */
	public DataPoint(double x, double y, int color) {
		this.xValue = x;
		this.yValue = y;
		this.color = color;
		this.hasColor = true;
	}

	public DataPoint(double x, double y) {
		this.xValue = x;
		this.yValue = y;
		this.hasColor = false;
	}

	public static final Parcelable.Creator<DataPoint> CREATOR = new Parcelable.Creator<DataPoint>() {
		public DataPoint createFromParcel(Parcel in) {
			return new DataPoint(in);
		}

		public DataPoint[] newArray(int size) {
			return new DataPoint[size];
		}
	};

	public DataPoint(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them (x, y, colour, the hasColor
	 * byte, label), so changing one side means changing the other.
	 */
	public void readFromParcel(Parcel in) {
		xValue = in.readDouble();
		yValue = in.readDouble();
		color = in.readInt();
		hasColor = in.readByte() == 1;
		label = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeDouble(xValue);
		parcel.writeDouble(yValue);
		parcel.writeInt(color);
		parcel.writeByte((byte) (hasColor ? 1 : 0));
		parcel.writeString(label);
	}

	/**
	 * Ordering uses x only, so two points with equal x compare as equal whatever their y.
	 */
	@Override
	public int compareTo(DataPoint another) {
		return Double.compare(xValue, another.xValue);
	}
}
