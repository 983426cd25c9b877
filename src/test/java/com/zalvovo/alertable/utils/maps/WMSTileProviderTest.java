/*
 * Checks the WMS tile URLs from TileProviderFactory.getWmsTileProvider. Each asks GetMap for
 * RADAR_1KM_RRAI in EPSG:3857 and ends with the tile's Web Mercator bounding box.
 */
package com.zalvovo.alertable.utils.maps;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class WMSTileProviderTest {

    @Test
    public void tileUrlsAskForTheRadarLayerInTheTilesBoundingBox() {
        WMSTileProvider provider = TileProviderFactory.getWmsTileProvider();
        String world = provider.getTileUrl(0, 0, 0).toString();
        assertTrue(world, world.contains("REQUEST=GetMap&LAYERS=RADAR_1KM_RRAI") && world.contains("CRS=EPSG:3857")
                && world.endsWith("&BBOX=-20037508.342789,-20037508.342789,20037508.342789,20037508.342789"));
        // At zoom 1 the world is two by two tiles with y counted from the north. So x 1, y 0 spans
        // 0 to 20037508.342789 in both axes.
        String northEast = provider.getTileUrl(1, 0, 1).toString();
        assertTrue(northEast, northEast.endsWith("&BBOX=0.000000,0.000000,20037508.342789,20037508.342789"));
        String southWest = provider.getTileUrl(0, 1, 1).toString();
        assertTrue(southWest, southWest.endsWith("&BBOX=-20037508.342789,-20037508.342789,0.000000,0.000000"));
    }
}
