// Stand-in for the Google Maps SDK (play-services-maps) UiSettings, which needs Google Play services.
package com.google.android.gms.maps;

/** The stand-in map draws no toolbar or location button, so these settings change nothing. */
public final class UiSettings {
    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
