// Stand-in for the Google Maps SDK (play-services-maps) TileOverlayOptions, which needs Google Play services.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    /** No tiles are drawn here, so transparency changes nothing. */
    public TileOverlayOptions transparency(float transparency) {
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
