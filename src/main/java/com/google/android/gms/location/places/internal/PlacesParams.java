/*
 * Holds the parameters of a places client: package name, locale text, account name, an extra
 * string and two ints. The Locale constructor stores locale.toString(), for example "en_US", and
 * fixes the second int at zero.
 */
package com.google.android.gms.location.places.internal;

import java.util.Locale;

public final class PlacesParams {
    final String packageName;
    final String localeName;
    final String accountName;
    final String extra;
    final int firstValue;
    final int secondValue;

    PlacesParams(String packageName, Locale locale, String accountName, String extra, int firstValue) {
        this(packageName, locale.toString(), accountName, extra, firstValue, 0);
    }

    PlacesParams(String packageName, String localeName, String accountName, String extra, int firstValue, int secondValue) {
        this.packageName = packageName;
        this.localeName = localeName;
        this.accountName = accountName;
        this.extra = extra;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }
}
