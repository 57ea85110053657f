package com.google.android.gms.location.j;

import com.google.android.gms.location.j.c.c_2;
import com.google.android.gms.location.j.c.g;
import com.google.android.gms.location.j.c.i;

@Deprecated
public class a {
    private static final com.google.android.gms.common.api.Api.ClientKey<g> a;
    private static final com.google.android.gms.common.api.Api.ClientKey<com.google.android.gms.location.j.c.b_2> b;
    public static final com.google.android.gms.common.api.Api<b_2> c;
    public static final com.google.android.gms.common.api.Api<b_2> d;

    static {
        com.google.android.gms.common.api.Api.ClientKey<g> geoDataKey = new com.google.android.gms.common.api.Api.ClientKey<g>();
        a = geoDataKey;
        com.google.android.gms.common.api.Api.ClientKey<com.google.android.gms.location.j.c.b_2> placeDetectionKey = new com.google.android.gms.common.api.Api.ClientKey<com.google.android.gms.location.j.c.b_2>();
        b = placeDetectionKey;
        c = new com.google.android.gms.common.api.Api<>("Places.GEO_DATA_API", new i(), geoDataKey);
        d = new com.google.android.gms.common.api.Api<>("Places.PLACE_DETECTION_API", new c_2(), placeDetectionKey);
    }
}
