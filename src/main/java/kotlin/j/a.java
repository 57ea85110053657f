/*
 * Static entry points that forward their arguments unchanged to the inherited e_2 and d_2 methods
 * and return their results.
 */
package kotlin.j;

import java.util.Comparator;
import java.util.List;

public final class a extends e_2 {
    /**
     * Returns the same target array that was passed in, not a value from d_2.c, so callers see
     * whatever d_2.c wrote into it.
     */
    public static Object[] c(Object[] source, Object[] target, int first, int second, int third, int mask, Object extra) {
        d_2.c(source, target, first, second, third, mask, extra);
        return target;
    }

    public static char e(char[] chars) {
        return e_2.e(chars);
    }

    public static <T> T f(T[] array) {
        return e_2.f(array);
    }

    public static <T> List<T> h(T[] array, Comparator<? super T> comparator) {
        return e_2.h(array, comparator);
    }
}
