// Stand-in for the Google Maps SDK (play-services-maps) UrlTileProvider, which needs Google Play services.
package com.google.android.gms.maps.model;

import java.net.URL;

/** The stand-in map fetches no tiles, so the tile size is not kept. */
public abstract class UrlTileProvider implements TileProvider {
    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
