// Stand-in for the old Places SDK client (not served here; no Places service): answers from the
// device's Geocoder on a worker thread. A text search returns up to 5 addresses matching the text
// (only those in the asked country, when one is set); the current-place search returns up to 5
// addresses at the newest last known location. Both tasks fail when the device has no Geocoder or,
// for the current place, no known location.
package com.google.android.libraries.places.api.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlacesClient {
    private static final int MAX_RESULTS = 5;
    private final Context context;

    public PlacesClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, () -> {
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (Address address : geocoder().getFromLocationName(request.query, MAX_RESULTS)) {
                if (request.country == null || request.country.equalsIgnoreCase(address.getCountryCode())) {
                    predictions.add(new AutocompletePrediction(toPlace(address)));
                }
            }
            return new FindAutocompletePredictionsResponse(predictions);
        });
    }

    /** The caller holds the location permission. */
    @SuppressLint("MissingPermission")
    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, () -> {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            for (String provider : locationManager.getProviders(true)) {
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (location == null || known.getTime() > location.getTime())) {
                    location = known;
                }
            }
            if (location == null) {
                throw new IOException("no known location");
            }
            List<PlaceLikelihood> places = new ArrayList<>();
            for (Address address : geocoder().getFromLocation(location.getLatitude(), location.getLongitude(), MAX_RESULTS)) {
                places.add(new PlaceLikelihood(toPlace(address)));
            }
            return new FindCurrentPlaceResponse(places);
        });
    }

    private Geocoder geocoder() throws IOException {
        if (!Geocoder.isPresent()) {
            throw new IOException("no Geocoder on this device");
        }
        return new Geocoder(context);
    }

    /** The place id is "latitude,longitude"; the name is the feature name, else the locality. */
    private static Place toPlace(Address address) {
        String name = address.getFeatureName() != null ? address.getFeatureName() : address.getLocality();
        String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        return new Place(address.getLatitude() + "," + address.getLongitude(), name, line);
    }
}
