/*
 * Holds a latitude/longitude pair read from a "lat,lon" string, which is the same text form that
 * format writes. A validity flag is set only when parsing succeeds, and it gates both hasMoved and
 * toLocation.
 */
package com.teldevio.android.app.location;

import android.location.Location;

public class GeoPosition {
    private boolean valid;
    private double latitude;
    private double longitude;

    private GeoPosition()
    {
        valid = false;
        latitude = Double.NaN;
        longitude = Double.NaN;
    }

    public static String format(double latitude, double longitude)
    {
        return String.valueOf(latitude)+","+String.valueOf(longitude);
    }

    public boolean hasMoved(double latitude, double longitude)
    {
        // Always false for an invalid position, so a position that failed to parse never reports
        // movement. A change above 1e-6 degrees in either coordinate counts as moved.
        return valid && (Math.abs(longitude - this.longitude) > 1.0e-6 || Math.abs(latitude - this.latitude) > 1.0e-6);
    }

    public static GeoPosition parse(String str)
    {
        GeoPosition gp = new GeoPosition();
        gp.valid = false;
        try {
            gp.latitude = Double.parseDouble(str.split(",")[0]);
            gp.longitude = Double.parseDouble(str.split(",")[1]);

            // Strings of three characters or fewer stay invalid even when both parts parse, e.g.
            // "1,2". Any exception (null input, no comma, a non-number) also leaves valid false,
            // although latitude may already hold a parsed value.
            if(str.length() > 3)
                gp.valid = true;
        }catch(Exception e)
        {

        }
        return gp;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public Location toLocation(){
        if(valid){
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            return location;
        }
        // Null for an invalid position, so callers must check the result.
        return null;
    }

    public boolean isValid()
    {
        return valid;
    }
}
