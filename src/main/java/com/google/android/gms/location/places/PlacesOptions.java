/*
 * An options value with no fields, built through its nested Builder. equals accepts any
 * PlacesOptions and hashCode returns a constant, so all instances compare equal and hash alike.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.internal.Objects;

@Deprecated
public final class PlacesOptions implements com.google.android.gms.common.api.Api.ApiOptions.Optional, com.google.android.gms.common.api.Api.ApiOptions {
    public static class Builder {
        public PlacesOptions build() {
            return new PlacesOptions(this);
        }
    }

    private PlacesOptions(Builder builder) {
    }

    @Override
    public final boolean equals(Object other) {
        if(!(other instanceof PlacesOptions)) {
            return false;
        }
        // Every operand is a constant pair, so this is always true once the type check passes.
        return Objects.equal(null, null) && (Objects.equal(null, null)) && (Objects.equal(0, 0)) && (Objects.equal(null, null)) && (Objects.equal(null, null));
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(null, null, 0, null, null);
    }
}
