/*
 * Declares one public static final int constant, inlined by Java at compile time.
 */
package app.resources.ids;

public final class ResourceIdsI {
    public static final int resourceEntry6 = 2131689478;
}
