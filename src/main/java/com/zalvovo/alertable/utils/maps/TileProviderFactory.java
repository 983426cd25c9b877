/*
 * Supplies the map's weather-radar overlay as a WMSTileProvider.
 */
package com.zalvovo.alertable.utils.maps;

public class TileProviderFactory {

    private static final String RADAR_WMS_FORMAT = "https://geo.warnhub.example/wms?SERVICE=WMS&VERSION=1.3.0"
            + "&REQUEST=GetMap&LAYERS=RADAR_1KM_RRAI&STYLES=&CRS=EPSG:3857&FORMAT=image/png&TRANSPARENT=TRUE"
            + "&WIDTH=256&HEIGHT=256&BBOX=%f,%f,%f,%f";

    /** The weather-radar layer as 256-pixel tiles. */
    public static WMSTileProvider getWmsTileProvider() {
        // 256 by 256 matches the WIDTH and HEIGHT the URL asks the server for.
        return new WMSTileProvider(256, 256, RADAR_WMS_FORMAT);
    }
}
