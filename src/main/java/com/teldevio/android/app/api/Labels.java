package com.teldevio.android.app.api;

import java.util.Locale;

class Labels {
    /** Start times of the 48 half-hour schedule slots: "00:00", "00:30" ... "23:30". */
    static final String[] hours = new String[48];

    static {
        for (int i = 0; i < hours.length; i++) {
            hours[i] = String.format(Locale.US, "%02d:%02d", i / 2, (i % 2) * 30);
        }
    }
}
