package com.google.android.gms.location.j;

final class d_2 {
}
