/*
 * Builds two Api descriptors once, when the class loads: one for geo data and one for place
 * detection. Each pairs a name string, a client builder and its own ClientKey. The static block
 * creates each key first, so the same key object goes both into the private field and into the
 * matching Api.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.location.places.internal.PlaceDetectionClientBuilder;
import com.google.android.gms.location.places.internal.GeoDataClientImpl;
import com.google.android.gms.location.places.internal.GeoDataClientBuilder;

@Deprecated
public class Places {
    private static final com.google.android.gms.common.api.Api.ClientKey<GeoDataClientImpl> GEO_DATA_CLIENT_KEY;
    private static final com.google.android.gms.common.api.Api.ClientKey<com.google.android.gms.location.places.internal.PlaceDetectionClientImpl> PLACE_DETECTION_CLIENT_KEY;
    public static final com.google.android.gms.common.api.Api<PlacesOptions> GEO_DATA_API;
    public static final com.google.android.gms.common.api.Api<PlacesOptions> PLACE_DETECTION_API;

    static {
        com.google.android.gms.common.api.Api.ClientKey<GeoDataClientImpl> geoDataKey = new com.google.android.gms.common.api.Api.ClientKey<GeoDataClientImpl>();
        GEO_DATA_CLIENT_KEY = geoDataKey;
        com.google.android.gms.common.api.Api.ClientKey<com.google.android.gms.location.places.internal.PlaceDetectionClientImpl> placeDetectionKey = new com.google.android.gms.common.api.Api.ClientKey<com.google.android.gms.location.places.internal.PlaceDetectionClientImpl>();
        PLACE_DETECTION_CLIENT_KEY = placeDetectionKey;
        // The key's type parameter matches what the builder returns; for example,
        // GeoDataClientBuilder returns a GeoDataClientImpl, the type geoDataKey is declared for.
        GEO_DATA_API = new com.google.android.gms.common.api.Api<>("Places.GEO_DATA_API", new GeoDataClientBuilder(), geoDataKey);
        PLACE_DETECTION_API = new com.google.android.gms.common.api.Api<>("Places.PLACE_DETECTION_API", new PlaceDetectionClientBuilder(), placeDetectionKey);
    }
}
