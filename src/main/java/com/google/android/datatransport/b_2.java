/*
 * Value holding a non-null name, built only through b(). Equality and hash depend on the name
 * alone, and toString prints it as an Encoding.
 */
package com.google.android.datatransport;

import java.util.Objects;

public final class b_2 {
    private final String a;

    private b_2(String name) {
        Objects.requireNonNull(name, "name is null");
        this.a = name;
    }

    /**
     * Each call returns a new object, and instances with the same name are equal.
     */
    public static b_2 b(String name) {
        return new b_2(name);
    }

    public String a() {
        return this.a;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof b_2)) {
            return false;
        } else {
            b_2 that = (b_2) o;
            return this.a.equals(that.a);
        }
    }

    public int hashCode() {
        int h = 1;
        h = h * 1000003;
        h ^= this.a.hashCode();
        return h;
    }

    public String toString() {
        return "Encoding{name=\"" + this.a + "\"}";
    }
}
