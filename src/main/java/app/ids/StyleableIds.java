/*
 * Groups integer mode flags and int arrays of attribute identifiers that are read as constants by
 * name.
 */
package app.ids;

public final class StyleableIds {

    public static final int modeNone = 0;
    /**
     * Two names share the value 0; no mode uses the value 2.
     */
    public static final int modeDefault = modeNone;
    public static final int modeLinear = 0x00000001;
    public static final int modeCircle = 0x00000003;

    public static final int[] attrsChart = {0x7f040037};

    public static final int[] attrsLegend = {0x7f040000, 0x7f04002d, 0x7f04005b, 0x7f0400c0};
}
