package com.google.android.gms.location.j;

import com.google.android.gms.common.internal.Objects;

@Deprecated
public final class b_2 implements com.google.android.gms.common.api.Api.ApiOptions.Optional, com.google.android.gms.common.api.Api.ApiOptions {
    public static class a {
        public b_2 a() {
            return new b_2(this);
        }
    }

    private b_2(a builder) {
    }

    @Override
    public final boolean equals(Object other) {
        if(!(other instanceof b_2)) {
            return false;
        }
        return Objects.equal(null, null) && (Objects.equal(null, null)) && (Objects.equal(0, 0)) && (Objects.equal(null, null)) && (Objects.equal(null, null));
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(null, null, 0, null, null);
    }
}
