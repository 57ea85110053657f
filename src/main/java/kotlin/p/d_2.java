/*
 * Static methods that forward int and long arguments unchanged to the inherited f_2 methods of the
 * same names and return their results, including an a for f.
 */
package kotlin.p;

public final class d_2 extends f_2 {
    public static int a(int first, int second) {
        return f_2.a(first, second);
    }

    public static long b(long first, long second) {
        return f_2.b(first, second);
    }

    public static int c(int first, int second) {
        return f_2.c(first, second);
    }

    public static long d(long first, long second) {
        return f_2.d(first, second);
    }

    public static int e(int first, int second, int third) {
        return f_2.e(first, second, third);
    }

    public static a f(int first, int second) {
        return f_2.f(first, second);
    }
}
