// Stand-in for the Google Maps SDK (play-services-maps) Polygon, which needs Google Play services.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {
    private final Collection<Polygon> owner;
    private final Runnable redraw;
    /**
     * Points and holes are fixed here; the real Polygon can replace them with setPoints and
     * setHoles, and also has setStrokeWidth, which this one lacks.
     */
    private final List<LatLng> points;
    private final List<List<LatLng>> holes = new ArrayList<>();
    private int strokeColor = 0xFF000000, fillColor;
    private float zIndex;
    private boolean visible = true;
    private Object tag;

    /** Made by GoogleMap.addPolygon; owner is the map's list, redraw repaints the map. */
    public Polygon(PolygonOptions options, Collection<Polygon> owner, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
        points = new ArrayList<>(options.getPoints());
        for (List<LatLng> hole : options.getHoles()) {
            holes.add(new ArrayList<>(hole));
        }
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public List<List<LatLng>> getHoles() {
        return holes;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        redraw.run();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
        redraw.run();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        redraw.run();
    }

    public float getZIndex() {
        return zIndex;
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
