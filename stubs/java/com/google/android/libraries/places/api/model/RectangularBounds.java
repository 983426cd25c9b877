// Stand-in for the Places SDK for Android (com.google.android.libraries.places), a Google web service not reachable here.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/** The stand-in client sends no request, so the corners are not kept. */
public final class RectangularBounds implements LocationRestriction {
    private RectangularBounds() {
    }

    public static RectangularBounds newInstance(LatLng southwest, LatLng northeast) {
        return new RectangularBounds();
    }
}
