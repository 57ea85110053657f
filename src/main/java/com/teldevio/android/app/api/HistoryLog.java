/*
 * Holds a time range and a list of history samples, each built either from a binary record or from
 * a database cursor row. A binary record is eight bytes: status, percent, then setpoint,
 * temperature and humidity as signed 16-bit values in hundredths. Status 0xFF marks a whole sample
 * invalid. Single bits of the status are exposed as flags.
 */
package com.teldevio.android.app.api;

import android.database.Cursor;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class HistoryLog {
    public ArrayList<Sample> samples = new ArrayList<>();
    public long startTime = 0;
    public long endTime = 0;
    public long syncTime = 0;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");

    public static class Sample {
        private long timestamp;
        private float temperature;
        private float setpoint;
        private float humidity;
        private int percent;
        private int status;

        /**
         * Consumes eight bytes from the buffer's current position, advancing it, and uses the
         * buffer's own byte order for the 16-bit values.
         */
        public Sample(long timestamp, ByteBuffer bb) {
            // Resets the shared static formatter to the default zone on each construction, which
            // toString relies on.
            dateFormat.setTimeZone(TimeZone.getDefault());
            this.timestamp = timestamp;
            this.status = bb.get() & 0xFF;
            this.percent = bb.get() & 0xFF;
            this.setpoint = readScaledValue(bb);
            this.temperature = readScaledValue(bb);
            this.humidity = readScaledValue(bb);

            // An invalid sample drops everything read from the record, keeping only the timestamp
            // and status.
            if (this.status == 0xFF) {
                this.percent = 0;
                this.setpoint = Float.NaN;
                this.temperature = Float.NaN;
                this.humidity = Float.NaN;
            }
        }

        // 0x8888 marks a missing value
        private float readScaledValue(ByteBuffer bb) {
            short value = bb.getShort();

            // For example, a raw 2150 gives 21.5 and -500 gives -5.0.
            return value == (short)0x8888 ? Float.NaN : ((float)value / 100F);
        }

        public long getTimestamp() {
            return timestamp;
        }

        public double getPercent() {
            // Percent 0xFF means no reading: the result is 100 when active bit 0x20 is set, else
            // 0.
            return percent == 0xFF ? (isActive() ? 100 : 0) : percent;
        }

        public double getHumidity() {
            return humidity;
        }

        public float getSetpoint() {
            return setpoint;
        }

        public int getStatus() {
            return status;
        }

        public double getTemperature() {
            return temperature;
        }

        public boolean hasFlagHigh() {
            return (status & 0x80) != 0;
        }

        public boolean isInvalid() {
            return status == 0xFF;
        }

        public boolean hasFlagLow() {
            return (status & 0x01) != 0;
        }

        public boolean isActive() {
            return (status & 0x20) != 0;
        }

        public boolean hasFlag4() {
            return (status & 4) != 0;
        }

        public boolean hasFlag2() {
            return (status & 2) != 0;
        }

        @Override
        public String toString() {
            return "Data: " + HistoryLog.dateFormat.format(timestamp) + " Status: " + status + ", SP: " + setpoint;
        }

        /**
         * Expects columns in the order timestamp, temperature, setpoint, humidity, percent,
         * status; null values become NaN, and a null percent becomes 255 so getPercent falls back
         * to the active flag.
         */
        public Sample(Cursor dbCursor) {
            timestamp = dbCursor.getLong(0);
            temperature = dbCursor.isNull(1) ? Float.NaN : dbCursor.getFloat(1);
            setpoint = dbCursor.isNull(2) ? Float.NaN : dbCursor.getFloat(2);
            humidity =  dbCursor.isNull(3) ? Float.NaN : dbCursor.getFloat(3);
            percent =  dbCursor.isNull(4) ? 255 : (int)dbCursor.getFloat(4);
            status = dbCursor.getInt(5);
        }
    }
}
