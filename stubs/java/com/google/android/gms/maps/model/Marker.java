// Stand-in for the Google Maps SDK (play-services-maps) Marker, which needs Google Play services.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private final Runnable redraw;
    private final LatLng position;
    private String title;
    private boolean visible = true;
    private Object tag;

    /** Made by GoogleMap.addMarker; owner is the map's list, redraw repaints the map. */
    public Marker(MarkerOptions options, Collection<Marker> owner, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
        position = options.getPosition();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTitle(String title) {
        this.title = title;
        redraw.run();
    }

    public String getTitle() {
        return title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw.run();
    }

    public boolean isVisible() {
        return visible;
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
