/*
 * Declares two public static final int constants, which Java inlines into callers at compile time.
 */
package app.resources.ids;

public final class ResourceIdsG {
    public static final int resourceEntry2 = 2131361794;
    public static final int resourceEntry15 = 2131361807;
}
