// Stand-in for the Google Maps SDK (play-services-maps) GoogleMap, which needs Google Play services.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what the app puts on the map and draws polygons, circles, ground overlays and markers on
 * a plain background in Web Mercator (256 dp tiles). Camera callbacks are posted to the main looper.
 */
public class GoogleMap {
    private static final double EARTH_RADIUS = 6371009;
    private static final float MAX_ZOOM = 21;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable redraw = this::redraw;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final Map<GroundOverlay, Bitmap> groundOverlayImages = new HashMap<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private View view;
    private float minZoom = 2;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), minZoom);
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private double scale, originX, originY;

    /** A map shown in view (its context, size and repaint); SupportMapFragment makes one. */
    public GoogleMap(View view) {
        this.view = view;
    }

    void setView(View view) {
        this.view = view;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons, redraw);
        polygons.add(polygon);
        redraw();
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, redraw);
        circles.add(circle);
        redraw();
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        Bitmap bitmap = options.getImage().getBitmap(view.getContext());
        float aspect = bitmap == null || bitmap.getWidth() <= 0 ? 1 : (float) bitmap.getHeight() / bitmap.getWidth();
        GroundOverlay overlay = new GroundOverlay(options, aspect, redraw);
        groundOverlays.add(overlay);
        groundOverlayImages.put(overlay, bitmap);
        redraw();
        return overlay;
    }

    /**
     * The overlay is only stored: render never asks its tile provider for tiles or draws them,
     * whereas the SDK fetches and shows them.
     */
    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void clear() {
        polygons.clear();
        circles.clear();
        groundOverlays.clear();
        groundOverlayImages.clear();
        tileOverlays.clear();
        markers.clear();
        redraw();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /**
     * The SDK moves the camera over time; this stub jumps straight to the new position, and the
     * move and idle callbacks are each posted once after.
     */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = minZoomPreference;
        if (camera.zoom < minZoom) {
            camera = new CameraPosition(camera.target, minZoom);
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** As on a device, turning the location layer on needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    /** Hands a picture of the map, the size of its view, to callback on the main looper. */
    public void snapshot(SnapshotReadyCallback callback) {
        mainHandler.post(() -> {
            int width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            render(new Canvas(bitmap), width, height);
            callback.onSnapshotReady(bitmap);
        });
    }

    // Simulation of the user, for tests and runners (not in the real SDK).

    /** A tap on the map at latLng (no marker there). */
    public void performMapClick(LatLng latLng) {
        if (mapClickListener != null) mapClickListener.onMapClick(latLng);
    }

    /** A long press on the map at latLng. */
    public void performMapLongClick(LatLng latLng) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(latLng);
    }

    /** A tap on marker; returns the listener's result (true = event consumed). */
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /**
     * These getters return copies of the stored lists and have no counterpart on the SDK's
     * GoogleMap.
     */
    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return new ArrayList<>(groundOverlays);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    private void applyCamera(CameraUpdate update) {
        CameraPosition position = update.position;
        if (position == null) {
            LatLngBounds bounds = update.bounds;
            int width = update.width - 2 * update.padding, height = update.height - 2 * update.padding;
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int, int, int): "
                        + "View size is too small after padding is applied.");
            }
            double west = worldX(bounds.southwest.longitude), east = worldX(bounds.northeast.longitude);
            if (east < west) east += 1;
            double north = worldY(bounds.northeast.latitude), south = worldY(bounds.southwest.latitude);
            double tile = 256 * density();
            double zoom = Math.min(log2(width / (tile * Math.max(east - west, 1e-12))),
                    log2(height / (tile * Math.max(south - north, 1e-12))));
            double centreY = (north + south) / 2;
            LatLng target = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * centreY)))),
                    (west + east) / 2 * 360 - 180);
            position = new CameraPosition(target, (float) zoom);
        }
        camera = new CameraPosition(position.target, Math.max(minZoom, Math.min(MAX_ZOOM, position.zoom)));
        redraw();
        mainHandler.post(() -> {
            if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private void redraw() {
        if (view != null) view.postInvalidate();
    }

    private float x(double longitude) {
        return (float) (worldX(longitude) * scale - originX);
    }

    private float y(double latitude) {
        return (float) (worldY(latitude) * scale - originY);
    }

    private static float zIndex(Object shape) {
        if (shape instanceof Polygon) return ((Polygon) shape).getZIndex();
        if (shape instanceof Circle) return ((Circle) shape).getZIndex();
        return ((GroundOverlay) shape).getZIndex();
    }

    private void addRing(Path path, List<LatLng> ring) {
        for (int i = 0; i < ring.size(); i++) {
            LatLng point = ring.get(i);
            if (i == 0) path.moveTo(x(point.longitude), y(point.latitude));
            else path.lineTo(x(point.longitude), y(point.latitude));
        }
        path.close();
    }

    private static void fillAndStroke(Canvas canvas, Path path, int fill, int stroke, float width, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(stroke);
        canvas.drawPath(path, paint);
    }

    /** Draws the map as it stands into canvas, width x height pixels. */
    void render(Canvas canvas, int width, int height) {
        float density = density();
        // A flat background is painted where the SDK shows base map tiles, so a snapshot holds
        // only the added shapes and markers.
        canvas.drawColor(0xFFE8E4DC);
        scale = 256 * density * Math.pow(2, camera.zoom);
        originX = worldX(camera.target.longitude) * scale - width / 2.0;
        originY = worldY(camera.target.latitude) * scale - height / 2.0;
        List<Object> shapes = new ArrayList<>(groundOverlays);
        shapes.addAll(polygons);
        shapes.addAll(circles);
        Collections.sort(shapes, (a, b) -> Float.compare(zIndex(a), zIndex(b)));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Object shape : shapes) {
            if (shape instanceof Polygon) {
                Polygon polygon = (Polygon) shape;
                if (!polygon.isVisible()) continue;
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                addRing(path, polygon.getPoints());
                for (List<LatLng> hole : polygon.getHoles()) addRing(path, hole);
                // The outline is always 10 px wide here, for circles too, whereas the SDK uses
                // each shape's own stroke width.
                fillAndStroke(canvas, path, polygon.getFillColor(), polygon.getStrokeColor(), 10, paint);
            } else if (shape instanceof Circle) {
                Circle circle = (Circle) shape;
                LatLng centre = circle.getCenter();
                double radius = circle.getRadius() * scale
                        / (2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(centre.latitude)));
                Path path = new Path();
                path.addCircle(x(centre.longitude), y(centre.latitude), (float) radius, Path.Direction.CW);
                fillAndStroke(canvas, path, circle.getFillColor(), circle.getStrokeColor(), 10, paint);
            } else {
                GroundOverlay overlay = (GroundOverlay) shape;
                LatLngBounds bounds = overlay.getBounds();
                RectF rect = new RectF(x(bounds.southwest.longitude), y(bounds.northeast.latitude),
                        x(bounds.northeast.longitude), y(bounds.southwest.latitude));
                Bitmap image = groundOverlayImages.get(overlay);
                paint.setStyle(Paint.Style.FILL);
                // Ground overlays are drawn with paint alpha 0x40, about a quarter opacity,
                // whatever their transparency, while the SDK draws them opaque unless a
                // transparency is set.
                paint.setColor(0x40000000);
                if (image != null) canvas.drawBitmap(image, null, rect, paint);
                else canvas.drawOval(rect, paint);
            }
        }
        paint.setTextSize(12 * density);
        // Markers are drawn after all shapes, in the order they were added, as a fixed red dot
        // with the title beside it. The SDK draws each marker's icon and shows its title only in
        // an info window.
        for (Marker marker : markers) {
            if (!marker.isVisible()) continue;
            float px = x(marker.getPosition().longitude), py = y(marker.getPosition().latitude);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFEA4335);
            canvas.drawCircle(px, py - 10 * density, 8 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(px, py - 10 * density, 8 * density, paint);
            if (marker.getTitle() != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF202124);
                canvas.drawText(marker.getTitle(), px + 10 * density, py - 6 * density, paint);
            }
        }
    }
}
