/*
 * Holds int identifiers for two dimension resources, read elsewhere by name.
 */
package app.ids;

public final class DimenIds {
        public static final int chartPadding = 2131165184;
        public static final int chartMargin = 2131165185;
}
