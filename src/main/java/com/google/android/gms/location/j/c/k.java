package com.google.android.gms.location.j.c;

import android.os.IBinder;

public final class k extends com.google.android.gms.internal.location.zza implements h {
    k(IBinder binder) {
        super(binder, "com.google.android.gms.location.places.internal.IGooglePlaceDetectionService");
    }
}
