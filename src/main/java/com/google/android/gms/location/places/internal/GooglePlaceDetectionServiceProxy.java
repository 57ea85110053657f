/*
 * Wraps a binder for the place detection service, handing the binder and that service's descriptor
 * string to the zza base class.
 */
package com.google.android.gms.location.places.internal;

import android.os.IBinder;

public final class GooglePlaceDetectionServiceProxy extends com.google.android.gms.internal.location.zza implements IGooglePlaceDetectionService {
    GooglePlaceDetectionServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.places.internal.IGooglePlaceDetectionService");
    }
}
