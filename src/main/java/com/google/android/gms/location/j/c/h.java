package com.google.android.gms.location.j.c;

import android.os.IInterface;

public interface h extends IInterface {
}
