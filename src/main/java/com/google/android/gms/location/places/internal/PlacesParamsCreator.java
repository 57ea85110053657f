/*
 * Rebuilds a PlacesParams from a SafeParcel-encoded Parcel. createFromParcel reads the object
 * header to find where the object ends. It then reads field headers one at a time, stores each
 * known field by its id and skips the rest. Finally it checks that reading stopped exactly at the
 * end. Fields missing from the parcel keep null or zero.
 */
package com.google.android.gms.location.places.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PlacesParamsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is the parcel position just past this object; the loop reads only while below it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int secondValue = 0;
        String packageName = null;
        String localeName = null;
        String accountName = null;
        String extra = null;
        int firstValue = 0;
        // Read fields by id; unknown ids are skipped.
        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Ids 1 to 4 are strings and 6 and 7 are ints. Id 5 is not read, so it goes to the
            // default branch like any unknown id.
            switch(SafeParcelReader.getFieldId(header)) {
                case 1: {
                    packageName = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 2: {
                    localeName = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 3: {
                    accountName = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 4: {
                    extra = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 6: {
                    firstValue = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                case 7: {
                    secondValue = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                default: {
                    // Skipping moves the position past the field's declared length, so the next
                    // iteration starts at the following header.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                }
            }
        }

        // If the reads did not stop exactly at end, this throws instead of returning a partly read
        // object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new PlacesParams(packageName, localeName, accountName, extra, firstValue, secondValue);
    }

    @Override
    public final Object[] newArray(int size) {
        // The array has the requested length, and all its slots are null.
        return new PlacesParams[size];
    }
}
