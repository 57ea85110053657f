package com.google.android.gms.location.j.c;

import android.content.Context;
import android.os.Looper;

public final class i extends com.google.android.gms.common.api.Api.AbstractClientBuilder {
    @Override
    public final com.google.android.gms.common.api.Api.Client buildClient(Context context, Looper looper,
            com.google.android.gms.common.internal.ClientSettings settings, Object optionsObject,
            com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        com.google.android.gms.location.j.b_2 options = (com.google.android.gms.location.j.b_2)optionsObject;
        com.google.android.gms.location.j.b_2 effectiveOptions = options == null ? new com.google.android.gms.location.j.b_2.a().a() : options;
        String packageName = context.getPackageName();
        return new g(context, looper, settings, connectionCallbacks, connectionFailedListener, packageName, effectiveOptions);
    }
}
