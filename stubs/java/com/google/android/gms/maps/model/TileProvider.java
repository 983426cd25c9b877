// Stand-in for the Google Maps SDK (play-services-maps) TileProvider, which needs Google Play services.
package com.google.android.gms.maps.model;

/** The stand-in map asks no provider for tiles. */
public interface TileProvider {
}
