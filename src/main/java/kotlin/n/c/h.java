/*
 * Picks one factory object once, when the class is loaded, and sends every static call to it. The
 * factory is a reflectively loaded implementation when that class can be found and created, and a
 * plain i otherwise.
 */
package kotlin.n.c;

public class h {
    private static final i a;
    private static final kotlin.q.a[] b;

    static {
        i factory = null;
        try {
            // newInstance needs an accessible no-argument constructor, and the cast needs the
            // loaded class to be an i.
            factory = (i) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // Falls back to the default factory below.
        }
        // Only the four caught exceptions lead here with a null factory. Any other failure
        // propagates out of class initialisation.
        a = factory == null ? new i() : factory;
        b = new kotlin.q.a[0];
    }

    public static kotlin.q.a a(Class c) {
        return a.a(c);
    }

    public static String b(g value) {
        return a.c(value);
    }
}
