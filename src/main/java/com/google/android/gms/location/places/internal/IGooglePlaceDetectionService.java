/*
 * An empty IInterface subtype; the place detection client checks local binder objects against it.
 */
package com.google.android.gms.location.places.internal;

import android.os.IInterface;

public interface IGooglePlaceDetectionService extends IInterface {
}
