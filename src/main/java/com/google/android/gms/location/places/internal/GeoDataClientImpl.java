/*
 * Connects to the geo data service through GmsClient. The constructor passes the framework objects
 * on, and the overrides supply the start action, the descriptor, a minimum APK version and the
 * binder-to-interface conversion. createServiceInterface reuses a local object when the binder
 * already holds one of the right type, and otherwise wraps the binder in a
 * GooglePlacesServiceProxy.
 */
package com.google.android.gms.location.places.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import java.util.Locale;

public final class GeoDataClientImpl extends com.google.android.gms.common.internal.GmsClient<IInterface> {
    GeoDataClientImpl(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings settings,
            com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener, String packageName,
            com.google.android.gms.location.places.PlacesOptions options) {
        super(context, looper, 65, settings, connectionCallbacks, connectionFailedListener);
        Locale locale = Locale.getDefault();
        // With no account in the settings, the account name is null.
        String accountName = settings.getAccount() == null ? null : settings.getAccount().name;
        new com.google.android.gms.location.places.internal.PlacesParams(packageName, locale, accountName, null, 0);
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        // A null binder yields a null interface rather than a proxy.
        if(binder == null) {
            return null;
        }
        // queryLocalInterface returns an object only for a binder in the same process with this
        // descriptor. A remote binder, or a local object of another type, is wrapped in a proxy
        // below.
        IInterface nonNullInfo = binder.queryLocalInterface("com.google.android.gms.location.places.internal.IGooglePlacesService");
        if(!(nonNullInfo instanceof com.google.android.gms.location.places.internal.IGooglePlacesService)) {
            return new com.google.android.gms.location.places.internal.GooglePlacesServiceProxy(binder);
        }
        else {
            return nonNullInfo;
        }
    }

    @Override
    protected final String getServiceDescriptor() {
        // This string must match the one passed to queryLocalInterface and to the proxy
        // constructor; change all three together.
        return "com.google.android.gms.location.places.internal.IGooglePlacesService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.location.places.GeoDataApi";
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }
}
