/*
 * Static forwarders that turn an iterator into a b_2 through f_2, and a b_2 into a list through h.
 */
package kotlin.r;

import java.util.Iterator;
import java.util.List;

public final class c_2 extends h {
    public static <T> b_2<T> a(Iterator<? extends T> iterator) {
        return f_2.a(iterator);
    }

    public static <T> List<T> d(b_2<? extends T> source) {
        return h.d(source);
    }
}
