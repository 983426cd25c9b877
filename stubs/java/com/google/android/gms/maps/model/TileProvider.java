// Stand-in for the Google Maps SDK (play-services-maps) TileProvider, which needs Google Play services.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
