package com.google.android.gms.location.j.c;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import java.util.Locale;

public final class g extends com.google.android.gms.common.internal.h {
    g(Context context, Looper looper, com.google.android.gms.common.internal.e_2 settings,
            com.google.android.gms.common.api.d_2.b_2 connectionCallbacks,
            com.google.android.gms.common.api.d_2.c_2 connectionFailedListener, String packageName,
            com.google.android.gms.location.j.b_2 options) {
        super(context, looper, 65, settings, connectionCallbacks, connectionFailedListener);
        Locale locale = Locale.getDefault();
        String accountName = settings.a() == null ? null : settings.a().name;
        new com.google.android.gms.location.j.c.e_2(packageName, locale, accountName, null, 0);
    }

    @Override
    protected final IInterface y(IBinder binder) {
        if(binder == null) {
            return null;
        }
        IInterface nonNullInfo = binder.queryLocalInterface("com.google.android.gms.location.places.internal.IGooglePlacesService");
        if(!(nonNullInfo instanceof com.google.android.gms.location.j.c.j)) {
            return new com.google.android.gms.location.j.c.l(binder);
        }
        else {
            return nonNullInfo;
        }
    }

    @Override
    protected final String H() {
        return "com.google.android.gms.location.places.internal.IGooglePlacesService";
    }

    @Override
    protected final String I() {
        return "com.google.android.gms.location.places.GeoDataApi";
    }

    @Override
    public final int v() {
        return 12451000;
    }
}
