/*
 * Holds a single int identifier for a drawable resource, used by name.
 */
package app.ids;

public final class DrawableIds {
    public static final int chartIcon = 2131230845;
}
