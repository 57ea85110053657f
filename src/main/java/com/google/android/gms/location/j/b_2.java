package com.google.android.gms.location.j;

import com.google.android.gms.common.internal.p;

@Deprecated
public final class b_2 implements com.google.android.gms.common.api.a.d_2.c_2, com.google.android.gms.common.api.a.d_2 {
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
        return p.a(null, null) && (p.a(null, null)) && (p.a(0, 0)) && (p.a(null, null)) && (p.a(null, null));
    }

    @Override
    public final int hashCode() {
        return p.b(null, null, 0, null, null);
    }
}
