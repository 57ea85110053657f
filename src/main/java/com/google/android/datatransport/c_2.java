/*
 * Abstract value type with a code, a payload and a priority; d and e build an a with no code and
 * with VERY_LOW or HIGHEST priority.
 */
package com.google.android.datatransport;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class c_2<T> {

    public static <T> c_2<T> d(T payload) {
        return new a<>(null, payload, d_2.VERY_LOW);
    }

    public static <T> c_2<T> e(T payload) {
        return new a<>(null, payload, d_2.HIGHEST);
    }

    public abstract Integer a();

    public abstract T b();

    public abstract d_2 c();
}
