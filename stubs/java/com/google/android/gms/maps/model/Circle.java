// Stand-in for the Google Maps SDK (play-services-maps) Circle, which needs Google Play services.
package com.google.android.gms.maps.model;

public final class Circle {
    private final Runnable redraw;
    /**
     * Centre and radius are fixed; the real Circle changes them with setCenter and setRadius and
     * also has remove and setVisible.
     */
    private final LatLng center;
    private final double radius;
    private int strokeColor = 0xFF000000, fillColor;
    private float zIndex;
    private Object tag;

    /** Made by GoogleMap.addCircle; redraw repaints the map. */
    public Circle(CircleOptions options, Runnable redraw) {
        this.redraw = redraw;
        center = options.getCenter();
        radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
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

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
