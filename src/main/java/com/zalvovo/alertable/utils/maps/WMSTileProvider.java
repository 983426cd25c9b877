package com.zalvovo.alertable.utils.maps;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Tiles from a WMS server: the URL format takes the tile's bounding box in EPSG:3857 metres as
 * four %f (min x, min y, max x, max y).
 */
public class WMSTileProvider extends UrlTileProvider {

    // Half the width of the EPSG:3857 world square, in metres
    private static final double ORIGIN_SHIFT = 20037508.342789244;

    private final String urlFormat;

    public WMSTileProvider(int width, int height, String urlFormat) {
        super(width, height);
        this.urlFormat = urlFormat;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        double[] bbox = getBoundingBox(x, y, zoom);
        try {
            return new URL(String.format(Locale.US, urlFormat, bbox[0], bbox[1], bbox[2], bbox[3]));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** Tile x grows eastwards from -180°, tile y southwards from the top of the map. */
    double[] getBoundingBox(int x, int y, int zoom) {
        double tileSize = 2 * ORIGIN_SHIFT / (1 << zoom);
        double minX = -ORIGIN_SHIFT + x * tileSize;
        double maxY = ORIGIN_SHIFT - y * tileSize;
        return new double[]{minX, maxY - tileSize, minX + tileSize, maxY};
    }
}
