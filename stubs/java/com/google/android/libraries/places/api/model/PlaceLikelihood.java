// Stand-in for the old Places SDK client (not served here): a place near the device.
package com.google.android.libraries.places.api.model;

public final class PlaceLikelihood {
    private final Place place;

    public PlaceLikelihood(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }
}
