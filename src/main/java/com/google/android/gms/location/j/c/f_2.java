package com.google.android.gms.location.j.c;

final class f_2 {
}
