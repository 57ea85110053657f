/*
 * Static forwarders that pass an int or an iterable of pairs to methods on y and z.
 */
package kotlin.j;

import java.util.Map;

public final class w extends a0 {
    public static int a(int i) {
        return y.a(i);
    }

    public static <K, V> Map<K, V> g(Iterable<? extends kotlin.e_2<? extends K, ? extends V>> iterable) {
        return z.g(iterable);
    }
}
