// Stand-in for the Google Maps SDK (play-services-maps) GroundOverlay, which needs Google Play services.
package com.google.android.gms.maps.model;

import com.google.maps.android.SphericalUtil;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<GroundOverlay> owner;
    private final Runnable redraw;
    private final LatLng position;
    private final float width, height;
    private final LatLngBounds bounds;
    private final boolean clickable;
    private float zIndex;
    private Object tag;

    /** Made by GoogleMap.addGroundOverlay; aspect is the image's height/width (1 if unknown). */
    public GroundOverlay(GroundOverlayOptions options, float aspect, Collection<GroundOverlay> owner, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
        position = options.getLocation();
        width = options.getWidth();
        height = width * aspect;
        clickable = options.isClickable();
        LatLng north = SphericalUtil.computeOffset(position, height / 2, 0);
        LatLng south = SphericalUtil.computeOffset(position, height / 2, 180);
        bounds = new LatLngBounds(SphericalUtil.computeOffset(south, width / 2, 270),
                SphericalUtil.computeOffset(north, width / 2, 90));
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public boolean isClickable() {
        return clickable;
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

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
