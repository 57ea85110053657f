/*
 * Holds int identifiers for four layout resources, grouped so callers can refer to them by name.
 */
package app.ids;

public final class LayoutIds {
    public static final int layoutItem = 2131492919;
    public static final int layoutHeader = 2131492920;
    public static final int layoutFooter = 2131492921;
    public static final int layoutDialog = 2131492922;
}
