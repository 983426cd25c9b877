// Stand-in for the Google Maps SDK (play-services-maps) TileOverlay, which needs Google Play services.
package com.google.android.gms.maps.model;

/** The stand-in map draws no tiles; the overlay only keeps its provider and visibility. */
public final class TileOverlay {
    private final TileProvider tileProvider;
    private boolean visible = true;

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(TileOverlayOptions options) {
        tileProvider = options.getTileProvider();
    }

    /** The provider the map would ask for tiles (not a method of the real class). */
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
