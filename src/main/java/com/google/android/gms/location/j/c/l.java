package com.google.android.gms.location.j.c;

import android.os.IBinder;

public final class l extends com.google.android.gms.internal.location.zza implements j {
    l(IBinder binder) {
        super(binder, "com.google.android.gms.location.places.internal.IGooglePlacesService");
    }
}
