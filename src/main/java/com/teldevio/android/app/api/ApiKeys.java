/*
 * Two fixed arrays of key names, one for locations and one for ranges.
 */
package com.teldevio.android.app.api;

public class ApiKeys {

    public static final String[] locationKeys = {"loc_in", "loc_out"};
    public static final String[] rangeKeys = {"tlo", "thi", "rlo", "rhi"};
}
