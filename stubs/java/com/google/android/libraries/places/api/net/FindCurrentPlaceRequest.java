// Stand-in for the old Places SDK client (not served here): a search for the places around the device.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FindCurrentPlaceRequest {
    private FindCurrentPlaceRequest() {
    }

    public static Builder builder(List<Place.Field> placeFields) {
        return new Builder();
    }

    public static final class Builder {
        public FindCurrentPlaceRequest build() {
            return new FindCurrentPlaceRequest();
        }
    }
}
