/*
 * Wraps an array as a list through the standard library, with no copying.
 */
package kotlin.j;

import java.util.Arrays;
import java.util.List;

class f_2 {
    static <T> List<T> a(T[] array) {
        // Arrays.asList gives a fixed-size list backed by the array, so writes go through to the
        // array and adding or removing throws.
        return Arrays.asList(array);
    }
}
