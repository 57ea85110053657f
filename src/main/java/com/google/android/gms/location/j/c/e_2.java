package com.google.android.gms.location.j.c;

import java.util.Locale;

public final class e_2 {
    final String packageName;
    final String localeName;
    final String accountName;
    final String extra;
    final int firstValue;
    final int secondValue;

    e_2(String packageName, Locale locale, String accountName, String extra, int firstValue) {
        this(packageName, locale.toString(), accountName, extra, firstValue, 0);
    }

    e_2(String packageName, String localeName, String accountName, String extra, int firstValue, int secondValue) {
        this.packageName = packageName;
        this.localeName = localeName;
        this.accountName = accountName;
        this.extra = extra;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }
}
