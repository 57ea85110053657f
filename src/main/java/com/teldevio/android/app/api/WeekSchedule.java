/*
 * Holds a weekly schedule of 7 days by 48 half-hour slots, each a 2-bit value, and converts it to
 * and from an 84-byte hex string. Day 0 is Monday. getCurrentSlot maps the current local time to a
 * flat index from 0 to 335. findNextChange then walks forward from there, wrapping round the week,
 * to the first slot whose value differs.
 */
package com.teldevio.android.app.api;

import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.util.Calendar;
import java.util.TimeZone;

public class WeekSchedule {

    private int[][] weekMatrix = new int[7][48];

    private int getSlotIndex(TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int baseIndex;
        switch (dayOfWeek) {
            // Any unexpected day value falls through to Monday.
            default:
            case Calendar.MONDAY: baseIndex = 0; break;
            case Calendar.TUESDAY: baseIndex = 48; break;
            case Calendar.WEDNESDAY: baseIndex = 96; break;
            case Calendar.THURSDAY: baseIndex = 144; break;
            case Calendar.FRIDAY: baseIndex = 192; break;
            case Calendar.SATURDAY: baseIndex = 240; break;
            case Calendar.SUNDAY: baseIndex = 288; break;
        }

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // For example, Wednesday 14:45 gives 96 + 28 + 1 = 125.
        return baseIndex + (hour * 2) + (minute >= 30 ? 1 : 0);
    }

    public void copyRow(int fromDay, int toDay) {
        for (int t=0; t < weekMatrix[fromDay].length; t++) {
            weekMatrix[toDay][t] = weekMatrix[fromDay][t];
        }
    }

    public void loadFromRecord(DeviceParam rec) {
        loadSchedule(rec.getRawValue());
    }

    // 12 bytes per day, 2 bits per half-hour slot
    public void loadSchedule(String code) {
        byte[] data = AppUtils.hexToBytes(code);
        // Input of the wrong length is logged and leaves the current matrix unchanged.
        if (data.length != 84) {
            RemoteLogger.logDebug("", "Brak danych [" + data.length + "] w rejestrze.");
            return;
        }

        for (int day=0; day<7; day++) {
            for (int slot48=0; slot48<48; slot48++) {
                // For day 1, slot 6, this reads byte 12 + 1 = 13 and shifts it right by 4, so bits
                // 4 and 5 hold the value; masking afterwards discards the sign extension of the
                // byte.
                int bt = data[day * 12 + slot48 / 4];
                bt >>= (slot48 % 4 * 2);
                setValue(day, slot48, bt & 0x03);
            }
        }
    }

    public TimeSlot getSlot(int day, int hour) {
        TimeSlot ts = new TimeSlot();
        ts.day = day;
        ts.hour = hour;
        ts.value = weekMatrix[day][hour];
        return ts;
    }

    /**
     * Returns the live row array, so writing to it changes the schedule.
     */
    public int[] getRow(int day) {
        return weekMatrix[day];
    }

    public TimeSlot getCurrentSlot() {
        return findNextChange(getSlotIndex(TimeZone.getDefault()));
    }

    public TimeSlot findNextChange(int slotIndex) {
        TimeSlot curSlot = getSlotAt(slotIndex);
        // Checks each of the following 336 slots, wrapping back to the start slot itself, and
        // returns null only when the whole week holds one value.
        for (int t=0; t<7*48; t++) {
            TimeSlot compSlot = getSlotAt(slotIndex + t + 1);
            if (curSlot.value != compSlot.value)
                return compSlot;
        }
        return null;
    }

    public TimeSlot getSlotAt(int index) {
        // Wraps indices past Sunday's last slot back to Monday, so 336 maps to day 0, slot 0.
        index = index % (7 * 48);
        TimeSlot ts = new TimeSlot();
        ts.day = index / 48;
        ts.hour = index % 48;
        ts.value = weekMatrix[ts.day][ts.hour];
        return ts;
    }

    public void setValue(int day, int hour, int data) {
        weekMatrix[day][hour] = data;
    }

    public String encodeSchedule() {
        // The new array starts zeroed, so OR-ing each 2-bit value at its offset builds every byte.
        byte[] bytes = new byte[7*12];
        for (int day=0; day<7; day++) {
            for (int hh=0; hh<48; hh++) {
                int value = getSlot(day, hh).value;
                int index = day * 12 + (hh / 4);
                int offset = hh % 4 * 2;
                bytes[index] |= value << offset;
            }
        }
        return AppUtils.toHex(bytes);
    }
}
