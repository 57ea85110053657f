/*
 * Static string helpers that each forward their arguments unchanged to m, k or l. The trailing
 * mask and extra arguments are passed through untouched, so their meaning lies in the target
 * methods.
 */
package kotlin.s;

public final class c_2 extends o {
    /**
     * Callers must supply every argument, including mask and extra, because this wrapper adds no
     * defaults.
     */
    public static String A(String text, String first, String second, int mask, Object extra) {
        return m.A(text, first, second, mask, extra);
    }

    public static CharSequence B(CharSequence sequence) {
        return m.B(sequence);
    }

    public static Integer a(String s) {
        return k.a(s);
    }

    public static Long c(String s) {
        return k.c(s);
    }

    public static boolean g(String text, String other, boolean flag, int mask, Object extra) {
        return l.g(text, other, flag, mask, extra);
    }

    public static int m(CharSequence sequence, char c, int index, boolean flag, int mask, Object extra) {
        return m.m(sequence, c, index, flag, mask, extra);
    }

    public static String u(String text, String first, String second, int mask, Object extra) {
        return m.u(text, first, second, mask, extra);
    }

    public static String w(String text, char c, String other, int mask, Object extra) {
        return m.w(text, c, other, mask, extra);
    }

    public static String z(String text, char c, String other, int mask, Object extra) {
        return m.z(text, c, other, mask, extra);
    }
}
