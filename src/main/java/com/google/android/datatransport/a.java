/*
 * Immutable implementation of c_2 that holds an optional integer code, a payload and a d_2
 * priority. Equality compares those three values against any c_2. The hash mixes them with the
 * multiplier 1000003 in the same order, so equal objects hash alike.
 */
package com.google.android.datatransport;

import java.util.Objects;

final class a<T> extends c_2<T> {
    private final Integer a;
    private final T b;
    private final d_2 c;

    /**
     * The code may be null; a null payload or priority throws NullPointerException here.
     */
    a(Integer code, T payload, d_2 priority) {
        this.a = code;
        Objects.requireNonNull(payload, "Null payload");
        this.b = payload;
        Objects.requireNonNull(priority, "Null priority");
        this.c = priority;
    }

    @Override
    public Integer a() {
        return a;
    }

    @Override
    public T b() {
        return b;
    }

    @Override
    public d_2 c() {
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any c_2 subclass can match, since it is compared through its accessors.
        if (o instanceof c_2) {
            c_2<?> that = (c_2<?>) o;
            return (this.a == null ? that.a() == null : this.a.equals(that.a()))
                    && this.b.equals(that.b())
                    && this.c.equals(that.c());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= (a == null) ? 0 : a.hashCode();
        h *= 1000003;
        h ^= b.hashCode();
        h *= 1000003;
        h ^= c.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Event{code=" + a + ", payload=" + b + ", priority=" + c + "}";
    }
}
