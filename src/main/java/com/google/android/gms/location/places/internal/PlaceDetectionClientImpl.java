/*
 * Connects to the place detection service through GmsClient. It mirrors the geo data client, but
 * with its own descriptor, start action and constructor argument, and it keeps the locale in a
 * field. createServiceInterface returns the binder's local object when it already implements
 * IGooglePlaceDetectionService, and otherwise wraps the binder in a
 * GooglePlaceDetectionServiceProxy.
 */
package com.google.android.gms.location.places.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import java.util.Locale;

public final class PlaceDetectionClientImpl extends com.google.android.gms.common.internal.GmsClient<IInterface> {
    /**
     * Captured once at construction, so later changes to the default locale do not reach this
     * client.
     */
    private final Locale locale;

    PlaceDetectionClientImpl(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings settings,
            com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener, String packageName,
            com.google.android.gms.location.places.PlacesOptions options) {
        super(context, looper, 67, settings, connectionCallbacks, connectionFailedListener);
        this.locale = Locale.getDefault();
        // Settings without an account give a null account name.
        String accountName = settings.getAccount() == null ? null : settings.getAccount().name;
        new com.google.android.gms.location.places.internal.PlacesParams(packageName, this.locale, accountName, null, 0);
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        // A null binder gives a null interface, not a proxy.
        if(binder == null) {
            return null;
        }
        // Only a same-process binder registered under this descriptor returns an object here.
        // Anything else, including a remote binder, is wrapped in a proxy.
        IInterface nonNullInfo = binder.queryLocalInterface("com.google.android.gms.location.places.internal.IGooglePlaceDetectionService");
        if(!(nonNullInfo instanceof com.google.android.gms.location.places.internal.IGooglePlaceDetectionService)) {
            return new com.google.android.gms.location.places.internal.GooglePlaceDetectionServiceProxy(binder);
        }
        else {
            return nonNullInfo;
        }
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must stay identical to the strings used in queryLocalInterface and
        // GooglePlaceDetectionServiceProxy.
        return "com.google.android.gms.location.places.internal.IGooglePlaceDetectionService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.location.places.PlaceDetectionApi";
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }
}
