/*
 * A single static method that forwards two comparable values to b_2.a.
 */
package kotlin.k;

public final class a extends d_2 {
    public static <T extends Comparable<?>> int a(T first, T second) {
        return b_2.a(first, second);
    }
}
