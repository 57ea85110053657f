/*
 * An empty package-private class that holds no state and no behaviour.
 */
package com.google.android.gms.location.places;

final class d_2 {
}
