// Stand-in for the Google Maps SDK (play-services-maps) TileOverlay, which needs Google Play services.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {
    private final Collection<TileOverlay> owner;
    private final Runnable redraw;
    private final TileProvider tileProvider;
    private final float transparency;
    private boolean visible = true;

    /** Made by GoogleMap.addTileOverlay; owner is the map's list, redraw repaints the map. */
    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> owner, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
        tileProvider = options.getTileProvider();
        transparency = options.getTransparency();
    }

    /** The provider the map would ask for tiles (not a method of the real class). */
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
