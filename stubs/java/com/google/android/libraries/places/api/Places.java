// Stand-in for the old Places SDK client (not served here): makes the Geocoder-backed PlacesClient.
// No key is needed, so initialize has nothing to do.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private Places() {
    }

    public static void initialize(Context context, String key) {
    }

    public static PlacesClient createClient(Context context) {
        return new PlacesClient(context);
    }
}
