/*
 * Pairs an alarm bit mask and a severity level with its text, and resolves the level to one of six
 * drawable icons.
 */
package com.teldevio.android.app.api;

import pl.esterownik.android.ecoal.R;

public class AlarmItem {
    protected int mask;
    protected int level = 0;
    protected String text = "";

    /**
     * Indexed directly by level, so level must be 0 to 5 or getIcon throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] levelIcons = {
            R.drawable.img_alarm_level_0,
            R.drawable.img_alarm_level_1,
            R.drawable.img_alarm_level_2,
            R.drawable.img_alarm_level_3,
            R.drawable.img_alarm_level_4,
            R.drawable.img_alarm_level_5
    };

    public AlarmItem(int mask, int level, String text) {
        this.mask = mask;
        this.level = level;
        this.text = text;
    }

    public int getIcon() {
        return levelIcons[level];
    }

    public String getText() {
        return text;
    }
}
