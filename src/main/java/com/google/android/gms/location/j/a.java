package com.google.android.gms.location.j;

import com.google.android.gms.location.places.internal.c_2;
import com.google.android.gms.location.places.internal.g;
import com.google.android.gms.location.places.internal.i;

@Deprecated
public class a {
    private static final com.google.android.gms.common.api.a.g<g> a;
    private static final com.google.android.gms.common.api.a.g<com.google.android.gms.location.j.c.b_2> b;
    public static final com.google.android.gms.common.api.a<b_2> c;
    public static final com.google.android.gms.common.api.a<b_2> d;

    static {
        com.google.android.gms.common.api.a.g<g> geoDataKey = new com.google.android.gms.common.api.a.g<g>();
        a = geoDataKey;
        com.google.android.gms.common.api.a.g<com.google.android.gms.location.j.c.b_2> placeDetectionKey = new com.google.android.gms.common.api.a.g<com.google.android.gms.location.j.c.b_2>();
        b = placeDetectionKey;
        c = new com.google.android.gms.common.api.a<>("Places.GEO_DATA_API", new i(), geoDataKey);
        d = new com.google.android.gms.common.api.a<>("Places.PLACE_DETECTION_API", new c_2(), placeDetectionKey);
    }
}
