/*
 * Creates the geo data client from the arguments the Api hands to a builder. The untyped options
 * object is cast to PlacesOptions, and a default is built when it is null. The context's package
 * name is then passed on with the other arguments, so the client always gets non-null options.
 */
package com.google.android.gms.location.places.internal;

import android.content.Context;
import android.os.Looper;

public final class GeoDataClientBuilder extends com.google.android.gms.common.api.Api.AbstractClientBuilder {
    @Override
    public final com.google.android.gms.common.api.Api.Client buildClient(Context context, Looper looper,
            com.google.android.gms.common.internal.ClientSettings settings, Object optionsObject,
            com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // A non-null options object of any other type throws ClassCastException here.
        com.google.android.gms.location.places.PlacesOptions options = (com.google.android.gms.location.places.PlacesOptions)optionsObject;
        // Every PlacesOptions compares equal, so this default equals any options passed in.
        com.google.android.gms.location.places.PlacesOptions effectiveOptions = options == null ? new com.google.android.gms.location.places.PlacesOptions.Builder().build() : options;
        String packageName = context.getPackageName();
        return new GeoDataClientImpl(context, looper, settings, connectionCallbacks, connectionFailedListener, packageName, effectiveOptions);
    }
}
