/*
 * Carries one schedule slot: the day, the half-hour slot within the day (0 to 47) held in hour,
 * and its value.
 */
package com.teldevio.android.app.api;

import java.text.DateFormatSymbols;

public class TimeSlot {
    static {
        DateFormatSymbols.getInstance().getShortWeekdays();
    }

    public int day;
    public int hour;
    public int value;

    @Override
    public String toString() {
        return "D: " + day + ", H: " + hour + ", V: " + value;
    }
}
