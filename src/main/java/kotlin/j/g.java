/*
 * Static entry points that pass their arguments unchanged to methods on i, j, n and q and return
 * their results. Each method is a single forwarding call.
 */
package kotlin.j;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class g extends q {
    public static <T> List<T> c(T... elements) {
        return i.c(elements);
    }

    public static <T> List<T> d(List<? extends T> list) {
        return i.d(list);
    }

    /**
     * If i.e() ever returns, throw null raises a NullPointerException, so this method never
     * completes normally.
     */
    public static void e() {
        i.e();
        throw null;
    }

    public static <T> int f(Iterable<? extends T> iterable, int fallback) {
        return j.f(iterable, fallback);
    }

    public static <T> boolean g(Collection<? super T> collection, Iterable<? extends T> iterable) {
        return n.g(collection, iterable);
    }

    public static <T> List<T> i(Iterable<? extends T> iterable) {
        return q.i(iterable);
    }

    public static <T> Set<T> l(Iterable<? extends T> iterable) {
        return q.l(iterable);
    }
}
