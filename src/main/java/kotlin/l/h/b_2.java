/*
 * Exposes one static method that returns whatever d_2.a returns.
 */
package kotlin.l.h;

public final class b_2 extends d_2 {
    public static Object a() {
        return d_2.a();
    }
}
