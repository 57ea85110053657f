/*
 * Null checks, null-safe equality and int comparison for callers that need to fail fast. Each
 * failing check builds a NullPointerException and passes it through g, which uses h to cut this
 * class's own frames off the stack trace. The thrown trace therefore starts at the code that made
 * the failing call, and d's message also names that caller's method and parameter.
 */
package kotlin.n.c;

import java.util.Arrays;

public class f_2 {
    /**
     * The private constructor prevents callers from creating instances, while subclasses in the
     * package can still reach the static members.
     */
    private f_2() {}

    public static boolean a(Object first, Object second) {
        // Two nulls count as equal, and a null first argument never calls equals.
        return first == null ? second == null : first.equals(second);
    }

    public static void b(Object value) {
        if (value == null) {
            i();
            throw null;
        }
    }

    public static void c(Object value, String expression) {
        if (value == null) {
            NullPointerException e = new NullPointerException(expression + " must not be null");
            g(e);
            throw e;
        }
    }

    public static void d(Object value, String parameterName) {
        if (value == null) {
            j(parameterName);
            throw null;
        }
    }

    private static String f(String parameterName) {
        // Frames 0 to 3 are Thread.getStackTrace, f, j and d, so index 4 is the method that called
        // d.
        StackTraceElement element = Thread.currentThread().getStackTrace()[4];
        return "Parameter specified as non-null is null: method " + element.getClassName() + "."
                + element.getMethodName() + ", parameter " + parameterName;
    }

    private static <T extends Throwable> T g(T e) {
        // Passing this class's own name trims every frame from f_2 off the trace.
        h(e, f_2.class.getName());
        return e;
    }

    // Drops all stack frames up to and including the last one from the given class.
    static <T extends Throwable> T h(T e, String className) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        int length = stackTrace.length;
        int last = -1;
        for (int index = 0; index < length; index++) {
            if (className.equals(stackTrace[index].getClassName())) {
                last = index;
            }
        }
        // Example: with frames [f_2, f_2, Caller, Main], last ends at 1 and becomes 2, so the copy
        // is [Caller, Main]. With no match, last goes from -1 to 0 and the full trace is kept.
        last++;
        e.setStackTrace(Arrays.copyOfRange(stackTrace, last, length));
        return e;
    }

    public static void i() {
        NullPointerException e = new NullPointerException();
        g(e);
        throw e;
    }

    private static void j(String parameterName) {
        NullPointerException e = new NullPointerException(f(parameterName));
        g(e);
        throw e;
    }

    public static int e(int first, int second) {
        // Returns only -1, 0 or 1, for example e(3, 5) is -1 and e(5, 5) is 0, and it never
        // subtracts, so it cannot overflow.
        return first < second ? -1 : first == second ? 0 : 1;
    }
}
