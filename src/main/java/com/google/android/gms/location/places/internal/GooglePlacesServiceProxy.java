/*
 * Wraps a binder for the geo data service, handing the binder and the places descriptor to the zza
 * base class.
 */
package com.google.android.gms.location.places.internal;

import android.os.IBinder;

public final class GooglePlacesServiceProxy extends com.google.android.gms.internal.location.zza implements IGooglePlacesService {
    GooglePlacesServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.places.internal.IGooglePlacesService");
    }
}
