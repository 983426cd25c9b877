// Stand-in for the Google Maps SDK (play-services-maps) GroundOverlay, which needs Google Play services.
package com.google.android.gms.maps.model;

import com.google.maps.android.SphericalUtil;

public final class GroundOverlay {
    private final Runnable redraw;
    /**
     * Bounds are fixed once built; the real GroundOverlay can move or resize through setPosition
     * and setDimensions, and has remove, absent here.
     */
    private final LatLngBounds bounds;
    private float zIndex;
    private Object tag;

    /** Made by GoogleMap.addGroundOverlay; aspect is the image's height/width (1 if unknown). */
    public GroundOverlay(GroundOverlayOptions options, float aspect, Runnable redraw) {
        this.redraw = redraw;
        LatLng position = options.getLocation();
        float width = options.getWidth(), height = width * aspect;
        LatLng north = SphericalUtil.computeOffset(position, height / 2, 0);
        LatLng south = SphericalUtil.computeOffset(position, height / 2, 180);
        bounds = new LatLngBounds(SphericalUtil.computeOffset(south, width / 2, 270),
                SphericalUtil.computeOffset(north, width / 2, 90));
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        redraw.run();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
