// Stand-in for the Google Maps SDK (play-services-maps) GroundOverlayOptions, which needs Google Play services.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    private BitmapDescriptor image;
    private LatLng location;
    private float width;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    /** Centres the image on location, width metres wide; the height follows the image's aspect. */
    public GroundOverlayOptions position(LatLng location, float width) {
        this.location = location;
        this.width = width;
        return this;
    }

    /** The app hit-tests taps itself, so clickability changes nothing here. */
    public GroundOverlayOptions clickable(boolean clickable) {
        return this;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLng getLocation() {
        return location;
    }

    public float getWidth() {
        return width;
    }
}
