/*
 * Shows the user's alerts on a Google map as clustered markers at alert centres, with alert areas
 * drawn as polygons, circles or image overlays and an optional radar tile layer. onCreateView asks
 * for the map asynchronously, and onMapReady installs the camera, tap and cluster listeners before
 * calling setupCluster, which clears the map, adds one cluster item per alert centre and hands off
 * to setupPolygons to draw the areas. The drawn shapes are kept in maps keyed by alert id, and the
 * tap handlers hit-test against those maps to turn a location back into alerts. EventBus events
 * arrive only between onStart and onStop, and each loaded-data event rebuilds the whole map.
 */
package com.zalvovo.alertable.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.activities.AlertDetailsActivity;
import com.zalvovo.alertable.activities.BaseActivity;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.events.AlertsLoadedEvent;
import com.zalvovo.alertable.events.CapLoadedEvent;
import com.zalvovo.alertable.events.ConnectionChangedEvent;
import com.zalvovo.alertable.managers.AlertsManager;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.utils.ColorUtils;
import com.zalvovo.alertable.utils.ImageMapper;
import com.zalvovo.alertable.utils.maps.TileProviderFactory;
import com.zalvovo.alertable.utils.maps.WMSTileProvider;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.TopologyException;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * The host must be a BaseActivity, because onAttach casts the context to it and the connection
 * handler calls its snackbar and network methods.
 */
public class AlertsMapFragment extends Fragment implements OnMapReadyCallback {

    private static final String TAG = AlertsMapFragment.class.getSimpleName();
    /**
     * Higher z-index draws on top, so JTS polygons (3) cover circles (2), which cover epicentre
     * ground overlays (1).
     */
    private static final int GROUNDOVERLAY_ZINDEX = 1;
    private static final int CIRCLE_ZINDEX = 2;
    private static final int POLYGON_ZINDEX = 3;

    private GoogleMap googleMap;

    private BaseActivity mActivity;

    protected @BindView(R.id.radar_toggle) CompoundButton radarToggle;

    /**
     * Recreated on every onMapReady call; it also acts as the map's marker-click and camera-idle
     * listener.
     */
    private ClusterManager<AlertClusterItem> mClusterManager;
    private View spinner;

    /**
     * Keyed by alert id, or "id N" for further pieces of one alert; only the values are used, by
     * the point hit tests.
     */
    private Map<String, Polygon> polygonsSet = new HashMap<>();
    private Map<String, Circle> circlesSet = new HashMap<>();
    private Map<String, GroundOverlay> groundOverlaysSet = new HashMap<>();
    /**
     * Geocode names already drawn by addCircle or addPolygon, so a second alert with the same area
     * does not draw it twice; setupPolygons replaces it on each rebuild.
     */
    private Set<String> currentGeocodes = new HashSet<>();

    /**
     * The options are built once and reused, while the overlay reference is set back to null
     * whenever the map is cleared and must be re-added.
     */
    private TileOverlayOptions radarTileOverlayOptions;
    private TileOverlay radarTileOverlay;

    /**
     * Collects alert centres and area corners for the camera fit; the counter tracks how many
     * points were added so an empty builder is not padded with the user location.
     */
    private LatLngBounds.Builder latLngBoundsBuilder;
    private int latLngBoundsCounter;

    /**
     * Compared with equals on the next cluster tap, so a second tap on the same cluster opens its
     * alerts instead of zooming again.
     */
    private Cluster<AlertClusterItem> lastCusterClicked;

    /**
     * Only ever set to true, in onStop; after that, rebuilds re-cluster in place instead of moving
     * the camera.
     */
    private boolean navigatedAway;

    public static AlertsMapFragment newInstance() {
        Bundle args = new Bundle();
        AlertsMapFragment fragment = new AlertsMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife.bind must run before onResume, which reads radarToggle; getMapAsync later
        // calls onMapReady, which hides the spinner found here.
        View view = inflater.inflate(R.layout.fragment_alerts_map, container, false);
        ButterKnife.bind(this, view);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        spinner = view.findViewById(R.id.spinner);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A ClassCastException here means the fragment was attached to an activity that is not a
        // BaseActivity.
        mActivity = (BaseActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the checked state fires onRadarToggled when the state changes, which restores
        // the saved radar visibility (the overlay itself is added once the map is ready).
        radarToggle.setChecked(PrefsManager.getInstance().getRadarVisible());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribers receive events only while started, so data loaded while the fragment is
        // stopped is picked up by the next rebuild, not by a missed event.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        navigatedAway = true;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Also re-entered from onConnectionChangedEvent, which resets the camera, replaces the
        // cluster manager and listeners and redraws everything.
        this.googleMap = googleMap;

        this.googleMap.getUiSettings().setMapToolbarEnabled(false);

        // Fixed starting view at zoom 3, shown until setupPolygons animates the camera to the
        // alerts' bounds.
        CameraPosition targetCity = new CameraPosition.Builder()
                .target(new LatLng(55, -96.28))
                .zoom(3)
                .build();
        this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(targetCity));

        // A plain map tap hit-tests every drawn shape at that point and opens the matching alerts.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                handleAlertAreasClick(findAlertsAtLocation(latLng));
            }
        });

        // The custom algorithm and renderer decide how centres group into clusters and how the
        // markers look.
        mClusterManager = new ClusterManager<>(getContext(), googleMap);
        mClusterManager.setAlgorithm(new CustomNonHierarchicalDistanceBasedAlgorithm<AlertClusterItem>());
        // Minimum cluster size 0 so single alerts are also rendered as clusters
        CustomClusterRenderer<AlertClusterItem> renderer = new CustomClusterRenderer<>(getContext(), googleMap, mClusterManager);
        renderer.setMinClusterSize(0);
        mClusterManager.setRenderer(renderer);

        // Marker taps go to the cluster manager, which forwards cluster taps to the listener set
        // below.
        googleMap.setOnMarkerClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<AlertClusterItem>() {
            @Override
            public boolean onClusterClick(Cluster<AlertClusterItem> cluster) {
                // A repeat tap on the cluster the camera was just moved to opens the alerts under
                // it instead of zooming again.
                if (cluster.equals(lastCusterClicked)) {
                    handleAlertAreasClick(findAlertsAtLocation(cluster.getPosition()));
                    return true;
                }

                lastCusterClicked = cluster;
                LatLngBounds latLngBounds = null;

                // A single-item cluster zooms to the areas around its position, falling back to
                // zoom 13 when no area bounds are found.
                if (cluster.getItems().size() == 1) {
                    LatLng position = cluster.getItems().iterator().next().getPosition();
                    latLngBounds = findAreaBounds(position);

                    // findAreaBounds always includes the position itself, so when no area bounds
                    // exist the result is a single point (northeast equals southwest) and fitting
                    // it would fail, so the fixed zoom is used.
                    if (latLngBounds != null && !latLngBounds.northeast.equals(latLngBounds.southwest)) {
                        // Padding is 10% of the smaller side; for example, width 1080 and height
                        // 1527 give min(108, 152) = 108 px.
                        int mapPadding = Math.min((int) (getScreenWidth() * 0.1),
                                (int) (getScreenHeight() * 0.1));
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds,
                                getScreenWidth(), getScreenHeight(), mapPadding);
                        googleMap.animateCamera(cameraUpdate);

                    } else {
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(position)
                                .zoom(13)
                                .build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }

                } else {
                    // A multi-item cluster fits the union of every item's area bounds, skipping
                    // items whose position hits no drawn shape.
                    LatLngBounds.Builder builder = LatLngBounds.builder();
                    int count = 0;
                    for (AlertClusterItem item : cluster.getItems()) {
                        latLngBounds = findAreaBounds(item.getPosition());

                        if (latLngBounds != null) {
                            builder.include(latLngBounds.northeast);
                            builder.include(latLngBounds.southwest);
                            count++;
                        }
                    }

                    // Stop here if no area bounds were found for the cluster items
                    if (count == 0) {
                        return true;
                    }

                    LatLngBounds clusterBounds = builder.build();
                    // Here 20% of the height is allowed against 10% of the width; for example,
                    // width 1080 and height 1527 give min(108, 305) = 108 px.
                    int mapPadding = Math.min((int) (getScreenWidth() * 0.1),
                            (int) (getScreenHeight() * 0.2));
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(clusterBounds,
                            getScreenWidth(), getScreenHeight(), mapPadding);
                    googleMap.animateCamera(cameraUpdate);
                }

                return true;
            }
        });


        // When the camera settles, the cluster manager re-clusters for the new zoom, which
        // includes the settling after setupPolygons' camera animation.
        this.googleMap.setOnCameraIdleListener(mClusterManager);

        setupCluster();

        // Cluster markers are shown below zoom 10 and hidden from zoom 10 up, leaving only the
        // area shapes visible when zoomed in.
        this.googleMap.setOnCameraMoveListener(
                new GoogleMap.OnCameraMoveListener()
                {
                    @Override
                    public void onCameraMove()
                    {
                        for (Marker marker : mClusterManager.getClusterMarkerCollection().getMarkers())
                            if (googleMap.getCameraPosition().zoom < 10)
                                marker.setVisible(true);
                            else
                                marker.setVisible(false);
                    }
                });
        spinner.setVisibility(View.GONE);
    }

    /**
     * Polygon tags hold a geocode set, while circle and ground overlay tags hold a space-joined
     * name, so each kind uses its own lookup. The list is not de-duplicated, so an alert hit by
     * several shapes appears several times.
     */
    private List<AlertsResponse.Alert> findAlertsAtLocation(LatLng latLng) {
        List<AlertsResponse.Alert> alerts = new ArrayList<>();

        for (Polygon polygon : findPolygonsAtPoint(latLng)) {
            alerts.addAll(getAlertsForGeocodeIds((HashSet<String>) polygon.getTag()));
        }

        for (Circle circle : findCirclesAtPoint(latLng)) {
            alerts.addAll(getAlertsForGeocode((String) circle.getTag()));
        }

        for (GroundOverlay groundOverlay : findGroundOverlaysAtPoint(latLng)) {
            alerts.addAll(getAlertsForGeocode((String) groundOverlay.getTag()));
        }

        return alerts;
    }

    /**
     * No hits does nothing, one hit opens its details, and more than one hit opens a bottom sheet
     * of ids (repeats included) to pick from.
     */
    private void handleAlertAreasClick(List<AlertsResponse.Alert> alerts) {
        if (!alerts.isEmpty()) {
            // Show list with alerts that contain overlaping or contiguous areas
            // so users can chose which one to see
            if (alerts.size() > 1) {
                ArrayList<String> alertsIds= new ArrayList<>();
                for (AlertsResponse.Alert alert : alerts) {
                    alertsIds.add(alert.getId());
                }

                MapBottomSheetDialogFragment sheet = MapBottomSheetDialogFragment.newInstance(alertsIds);
                sheet.show(getChildFragmentManager(), sheet.getTag());

            } else {
                startActivity(AlertDetailsActivity.newIntent(getContext(), alerts.get(0)));
            }
        }
    }

    /**
     * Merges the geocodes of the first polygon, circle and ground overlay under the position,
     * finds every alert covering all of them, and returns the bounds of those alerts' areas plus
     * the position, or null when no shape is hit.
     */
    private LatLngBounds findAreaBounds(LatLng position) {
        LatLngBounds latLngBounds;

        Set<String> geocodeIds = new HashSet<>();

        List<Polygon> polygons = findPolygonsAtPoint(position);
        List<Circle> circles = findCirclesAtPoint(position);
        List<GroundOverlay> groundOverlays = findGroundOverlaysAtPoint(position);

        if (polygons != null && !polygons.isEmpty()) {
            Set<String> polygonTag = (Set<String>) polygons.get(0).getTag();
            // Copy so the polygon's own tag is not modified below
            geocodeIds = polygonTag != null ? new HashSet<>(polygonTag) : null;
        }
        if (circles != null && !circles.isEmpty()) {
            Circle circle = circles.get(0);
            if (circle.getTag() != null) {
                // Circle and overlay tags are sorted geocodes joined by spaces, so splitting on
                // spaces recovers the ids; for example, "A B" becomes {A, B}.
                geocodeIds.addAll(Arrays.asList(circle.getTag().toString().split(" ")));
            }
        }
        if (groundOverlays != null && !groundOverlays.isEmpty()) {
            GroundOverlay groundOverlay = groundOverlays.get(0);
            if (groundOverlay.getTag() != null) {
                geocodeIds.addAll(Arrays.asList(groundOverlay.getTag().toString().split(" ")));
            }
        }

        if (geocodeIds != null && !geocodeIds.isEmpty()) {
            List<AlertsResponse.Alert> alerts = getAlertsForGeocodeIds(geocodeIds);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(position);
            for (AlertsResponse.Alert alert : alerts) {
                for (AlertsResponse.Area area : alert.area) {
                    List<String> geocodes = new ArrayList<>(area.getGeocodes());
                    Collections.sort(geocodes);
                    // The lookup key is built exactly as in setupPolygons, sorted and
                    // space-joined, so both find the same stored bounds.
                    latLngBounds = AlertableApp.getAlertsManager().getBounds(TextUtils.join(" ", geocodes));
                    if (latLngBounds != null) {
                        builder.include(latLngBounds.southwest);
                        builder.include(latLngBounds.northeast);
                    }
                }
            }

            return builder.build();
        }

        return null;
    }

    /**
     * The hit test uses the bounding box of each polygon's outline rather than the shape itself,
     * so a tap in a corner outside a diagonal edge still counts; the box is rebuilt on every call.
     */
    private List<Polygon> findPolygonsAtPoint(LatLng latLng) {
        List<Polygon> polygons = new ArrayList<>();
        for (Map.Entry<String, Polygon> entry : polygonsSet.entrySet()) {
            Polygon polygon = entry.getValue();

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : polygon.getPoints()) {
                builder.include(point);
            }

            if (builder.build().contains(latLng)) {
                polygons.add(polygon);
            }
        }

        return polygons;
    }

    /**
     * Circles are tested against their circumscribing square: corners at distance r·√2 on headings
     * 45° and 225° are the northeast and southwest corners of a box reaching r metres from the
     * centre each way. For example, r = 1000 m puts the corners about 1414 m out diagonally.
     */
    private List<Circle> findCirclesAtPoint(LatLng latLng) {
        List<Circle> circles = new ArrayList<>();
        for (Map.Entry<String, Circle> entry : circlesSet.entrySet()) {
            Circle circle = entry.getValue();

            LatLng center  = circle.getCenter();
            if (center != null) {
                // Some circles may have 0 get radius
                double radius = circle.getRadius();
                if (radius == 0) {
                    // A zero radius is treated as 25000 metres, so such a circle still has a box
                    // to hit.
                    radius = 25000;
                }

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                LatLng point1 = SphericalUtil.computeOffset(center, Math.sqrt(2) * radius, 45);
                LatLng point2 = SphericalUtil.computeOffset(center, Math.sqrt(2) * radius, 225);
                builder.include(point1);
                builder.include(point2);

                if (builder.build().contains(latLng)) {
                    circles.add(circle);
                }
            }
        }

        return circles;
    }

    /**
     * Ground overlays use their own bounds directly; overlays without bounds are never hit.
     */
    private List<GroundOverlay> findGroundOverlaysAtPoint(LatLng latLng) {
        List<GroundOverlay> overlays = new ArrayList<>();
        for (Map.Entry<String, GroundOverlay> entry : groundOverlaysSet.entrySet()) {
            GroundOverlay overlay = entry.getValue();

            LatLngBounds bounds = overlay.getBounds();
            if (bounds != null && bounds.contains(latLng)) {
                overlays.add(overlay);
            }
        }

        return overlays;
    }

    /**
     * Before the map is ready this does nothing; the first full build happens from onMapReady.
     */
    private void setupCluster() {
        if (googleMap == null) {
            return;
        }

        try {
            // Enabling the location layer throws SecurityException without location permission,
            // and in that case the layer is simply left off.
            googleMap.setMyLocationEnabled(PrefsManager.getInstance().getFollowMe());
        } catch (SecurityException e) {
        }
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // clear removes every shape, marker and tile overlay, so the radar reference is dropped
        // and re-added when the toggle is on; the cluster items are then rebuilt from scratch.
        googleMap.clear();
        radarTileOverlay = null;
        if (radarToggle.isChecked()) onRadarToggled(true);
        mClusterManager.clearItems();

        latLngBoundsBuilder = new LatLngBounds.Builder();
        latLngBoundsCounter = 0;

        AlertsManager alertsManager = AlertableApp.getAlertsManager();
        // Alerts without a known centre get no marker and add no point to the camera bounds.
        for (AlertsResponse.Alert alert : AlertableApp.getAlertsManager().getMyAlerts()) {
            LatLng alertCenter = alertsManager.getAlertCenter(alert.getIdentifier());
            if (alertCenter != null) {
                mClusterManager.addItem(new AlertClusterItem(alertCenter));
                latLngBoundsBuilder.include(alertCenter);
                latLngBoundsCounter++;
            }
        }

        setupPolygons();
    }

    private TileOverlayOptions getRadarTileOverlayOptions() {
        if (radarTileOverlayOptions == null) {
            WMSTileProvider wmsProvider = TileProviderFactory.getWmsTileProvider();
            // A transparency of 0.3 leaves the radar tiles 70% opaque over the map.
            radarTileOverlayOptions = new TileOverlayOptions().tileProvider(wmsProvider).transparency(0.3f);
        }

        return  radarTileOverlayOptions;
    }

    /**
     * Rebuilds every area shape and the camera bounds from the current alerts; it relies on
     * setupCluster having just cleared the map and reset latLngBoundsBuilder.
     */
    private void setupPolygons() {
        // Set of geocodes already drawn on the map
        this.currentGeocodes = new HashSet<>();
        polygonsSet.clear();
        circlesSet.clear();
        groundOverlaysSet.clear();

        AlertsManager alertsManager = AlertableApp.getAlertsManager();

        for (AlertsResponse.Alert alert : AlertableApp.getAlertsManager().getMyAlerts()) {
            Set<String> geocodesAdded = new HashSet<>();

            // Builds one WKT text per alert, with longitude before latitude. For example, points
            // (lat 1, lon 2) and (lat 3, lon 4) become "MULTIPOLYGON (((2.0 1.0, 4.0 3.0)))" after
            // the trailing ", " and ",\n" are trimmed. With no polygon areas, the trim leaves text
            // the reader rejects, and groupPolygons then draws nothing.
            StringBuilder multipolygon = new StringBuilder("MULTIPOLYGON (");
            for (AlertsResponse.Area area : alert.area) {
                List<String> geocodeIds = new ArrayList<>(area.getGeocodes());
                // Sorting a copy makes the joined name independent of order, so areas listing "B A"
                // and "A B" both resolve to "A B", and leaves the alert's own order for its names.
                Collections.sort(geocodeIds);
                String geocodeName = TextUtils.join(" ", geocodeIds);
                // Keeps the alert's original geocodes; these become the polygon tags read by the
                // tap lookups.
                geocodesAdded.addAll(area.getGeocodes());

                PolygonOptions backgroundOptions = alertsManager.getPolygonOptions(geocodeName);
                CircleOptions circleOptions = alertsManager.getCircleOptions(geocodeName);
                GroundOverlayOptions overlayOptions = alertsManager.getGroundOverlayOptions(geocodeName);

                // Only the first available kind is used for an area: polygon, then circle, then
                // ground overlay.
                if (backgroundOptions != null) {
                    multipolygon.append("((");
                    for (LatLng point : backgroundOptions.getPoints()) {
                        multipolygon.append(point.longitude).append(" ").append(point.latitude).append(", ");
                    }
                    multipolygon.deleteCharAt(multipolygon.length() - 1);
                    multipolygon.deleteCharAt(multipolygon.length() - 1);
                    multipolygon.append(")),\n");
                } else if (circleOptions != null) {
                    addCircle(geocodeName, alert, circleOptions);
                } else if (overlayOptions != null) {
                    addGroundOverlay(geocodeName, alert, overlayOptions);
                }

                // Include the area bounds in the camera bounds if available
                if (alertsManager.getBounds(geocodeName) != null) {
                    latLngBoundsBuilder.include(alertsManager.getBounds(geocodeName).southwest);
                    latLngBoundsBuilder.include(alertsManager.getBounds(geocodeName).northeast);
                    latLngBoundsCounter += 2;
                }
            }
            multipolygon.deleteCharAt(multipolygon.length() - 1);
            multipolygon.deleteCharAt(multipolygon.length() - 1);
            multipolygon.append(")");

            groupPolygons(multipolygon.toString(), geocodesAdded, alert);
        }

        // Once stopped, the fragment re-clusters without moving the camera; otherwise the camera
        // animation ends in a camera-idle event that re-clusters.
        if (!navigatedAway) {
            try {
                int screenWidth = getScreenWidth();
                int screenHeight = getScreenHeight();
                int mapPadding = Math.min((int) (screenWidth * 0.1),
                        (int) (screenHeight * 0.2));
                // The saved location is added only when alert points exist. With no points at all,
                // build throws IllegalStateException, which is caught below and leaves the camera
                // where it is.
                if (PrefsManager.getInstance().getFollowMe() && latLngBoundsCounter > 0) {
                    latLngBoundsBuilder.include(new LatLng(PrefsManager.getInstance().getLastSavedLocationLatitude().floatValue(),
                            PrefsManager.getInstance().getLastSavedLocationLongitude().floatValue()));
                }
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(),
                        getScreenWidth(), getScreenHeight(), mapPadding);
                googleMap.animateCamera(cameraUpdate);
            } catch (IllegalStateException e) {
                // Fragment not attached or no bounds to fit; skip the camera move
            }
        } else {
            mClusterManager.cluster();
        }
    }

    /**
     * Draws a polygon for a geocode name at most once per rebuild, but adds its bounds to the
     * camera box before checking for null options. The tag is the name string and no z-index is
     * set.
     */
    private void addPolygon(String geocodeName, AlertsResponse.Alert alert, PolygonOptions options) {
        if (googleMap == null) {
            return;
        }

        if (currentGeocodes.contains(geocodeName)) {
            return;
        }

        currentGeocodes.add(geocodeName);

        latLngBoundsBuilder.include(AlertableApp.getAlertsManager().getBounds(geocodeName).southwest);
        latLngBoundsBuilder.include(AlertableApp.getAlertsManager().getBounds(geocodeName).northeast);
        latLngBoundsCounter += 2;

        if (options == null) {
            return;
        }

        Polygon polygonOverlay = googleMap.addPolygon(options);
        int colorInt;
        // A shared area colour is used when more than one alert matches the name; otherwise the
        // single alert's own colour is used.
        if (getAlertsForGeocode(geocodeName).size() > 1) {
            colorInt = getResources().getColor(R.color.alertMapAreasColor);
        } else {
            colorInt = ImageMapper.getAlertImageBackgroundColor(getContext(), alert);
        }
        polygonOverlay.setStrokeColor(colorInt);
        polygonOverlay.setFillColor(ColorUtils.setColorAlpha(colorInt, 0.3f));
        polygonOverlay.setTag(geocodeName);
        polygonsSet.put(alert.getId(), polygonOverlay);
    }

    /**
     * Matches each geocode in the name, case-insensitively, against only the first geocode of each
     * area, adding the alert once per match. For example, "A B" against an alert with areas [A]
     * and [B] adds it twice.
     */
    private List<AlertsResponse.Alert> getAlertsForGeocode(String geocodeName) {
        List<AlertsResponse.Alert> result = new ArrayList<>();
        String[] geocodes = geocodeName.split(" ");
        for (AlertsResponse.Alert alert : AlertableApp.getAlertsManager().getMyAlerts()) {
            for (AlertsResponse.Area area : alert.area) {
                for (String geocode : geocodes) {
                    if (area.getGeocodes().get(0).equalsIgnoreCase(geocode)) {
                        result.add(alert);
                    }
                }
            }

        }
        return result;
    }

    /**
     * An alert matches when the union of its areas' geocodes contains every given id. For example,
     * {A, B} matches areas [A] and [B, C] but not [A] alone; an empty set matches every alert.
     */
    private List<AlertsResponse.Alert> getAlertsForGeocodeIds(Set<String> geocodes) {
        List<AlertsResponse.Alert> result = new ArrayList<>();
        for (AlertsResponse.Alert alert : AlertableApp.getAlertsManager().getMyAlerts()) {
            List<String> geocodesInArea = new ArrayList<>();
            for (AlertsResponse.Area area : alert.area) {
                geocodesInArea.addAll(area.getGeocodes());
            }

            Set<String> uniqueGeocodes = new HashSet<>(geocodesInArea);
            if (uniqueGeocodes.containsAll(geocodes)) {
                result.add(alert);
            }
        }

        return result;
    }

    /**
     * Skips names already drawn; the circle's id-keyed entry is overwritten by any later circle of
     * the same alert, so only the last one is hit-tested.
     */
    private void addCircle(String geocodeName, AlertsResponse.Alert alert, CircleOptions options) {
        if (googleMap == null) {
            return;
        }

        if (currentGeocodes.contains(geocodeName)) {
            return;
        }

        currentGeocodes.add(geocodeName);

        Circle circle = googleMap.addCircle(options);

        latLngBoundsBuilder.include(AlertableApp.getAlertsManager().getBounds(geocodeName).southwest);
        latLngBoundsBuilder.include(AlertableApp.getAlertsManager().getBounds(geocodeName).northeast);
        latLngBoundsCounter += 2;

        int colorInt = ImageMapper.getAlertImageBackgroundColor(getContext(), alert);
        circle.setStrokeColor(colorInt);
        circle.setFillColor(ColorUtils.setColorAlpha(colorInt, 0.3f));
        circle.setTag(geocodeName);
        circle.setZIndex(CIRCLE_ZINDEX);

        circlesSet.put(alert.getId(), circle);
    }

    /**
     * Unlike circles, overlays are not de-duplicated through currentGeocodes. The image shows the
     * alert's critical and active state, and the overlay is not clickable, so taps reach the map
     * click handler.
     */
    private void addGroundOverlay(String geocodeName, AlertsResponse.Alert alert,
                                  GroundOverlayOptions options) {
        if (googleMap == null) {
            return;
        }

        latLngBoundsBuilder.include(AlertableApp.getAlertsManager().getBounds(geocodeName).southwest);
        latLngBoundsBuilder.include(AlertableApp.getAlertsManager().getBounds(geocodeName).northeast);
        latLngBoundsCounter += 2;

        options.image(BitmapDescriptorFactory.fromResource(
                ImageMapper.getEpicenterResource(getContext(), alert.isCritical(), alert.isActive())));
        options.clickable(false);
        GroundOverlay overlay = googleMap.addGroundOverlay(options);
        overlay.setTag(geocodeName);
        overlay.setZIndex(GROUNDOVERLAY_ZINDEX);
        groundOverlaysSet.put(alert.getId(), overlay);
    }

    /**
     * Both data events run on the main thread and rebuild markers and shapes from the alerts
     * manager's current list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertsLoadedEvent(AlertsLoadedEvent event) {
        setupCluster();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCapLoadedEvent(CapLoadedEvent event) {
        setupCluster();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionChangedEvent(ConnectionChangedEvent event) {
        // On reconnect it hides the snackbar, refetches alerts and re-runs onMapReady so listeners
        // and drawing start fresh; on loss it shows the no-connection message.
        if (mActivity.isNetworkAvailable()) {
            mActivity.hideSnackBar();
            AlertableApp.getAlertsManager().fetchAlerts();
            if (googleMap != null) {
                onMapReady(googleMap);
            }
        } else {
            mActivity.showSnackBar(getString(R.string.no_connection_message));
        }

    }


    /**
     * @param multipolygon The multipolygon to process.
     * @param geocodeIds The ids of the areas that are covered by the multipolygon
     * @param currentAlert The alert the multipolygon belongs to
     */
    private void groupPolygons(String multipolygon, Set<String> geocodeIds, AlertsResponse.Alert currentAlert) {
        // Union merges overlapping or touching pieces of one alert into a Polygon or a
        // MultiPolygon, and each resulting polygon is drawn separately.
        GeometryFactory geometryFactory = new GeometryFactory();
        WKTReader wktReader = new WKTReader(geometryFactory);

        MultiPolygon multiPolygon = null;
        try {
            multiPolygon = (MultiPolygon) wktReader.read(multipolygon);
            Geometry polygon = multiPolygon.union();

            // Add union of polygons if applicable otherwise add them individually
            if (polygon instanceof org.locationtech.jts.geom.Polygon) {
                addJtsPolygon((org.locationtech.jts.geom.Polygon) polygon, geocodeIds, currentAlert);
            } else {
                multiPolygon = (MultiPolygon) (polygon);
                for (int i = 0; i < multiPolygon.getNumGeometries(); i++) {
                    addJtsPolygon((org.locationtech.jts.geom.Polygon) multiPolygon.getGeometryN(i),
                            geocodeIds, currentAlert);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (TopologyException e) {
            // Union failed to merge the polygons together, add them individually instead
            for (int i = 0; i < multiPolygon.getNumGeometries(); i++) {
                addJtsPolygon((org.locationtech.jts.geom.Polygon) multiPolygon.getGeometryN(i), geocodeIds,
                        currentAlert);
            }
        }

    }

    private void addJtsPolygon(org.locationtech.jts.geom.Polygon polygon, Set<String> geocodeIds,
                               AlertsResponse.Alert currentAlert) {
        // Skips the alert when any other alert covering the same geocodes already has a polygon,
        // so a shared area is drawn once, while every piece of this alert's own areas is drawn.
        if (!polygonsSet.containsKey(currentAlert.getId()) && mapHasPolygonWithGeocode(geocodeIds)) {
            return;
        }

        List<LatLng> points = new ArrayList<>();
        PolygonOptions backgroundOptions = new PolygonOptions();

        // JTS x is longitude and y is latitude, matching the order written into the WKT text.
        Coordinate[] exteriorPoints = polygon.getExteriorRing().getCoordinates();
        for (Coordinate coordinate : exteriorPoints) {
            points.add(new LatLng(coordinate.y, coordinate.x));
        }
        backgroundOptions.addAll(points);

        // Each interior ring becomes a hole, so areas enclosing an excluded region stay unfilled
        // there.
        if (polygon.getNumInteriorRing() > 0) {
            for (int holeIndex = 0; holeIndex < polygon.getNumInteriorRing(); holeIndex++) {
                points = new ArrayList<>();
                Coordinate[] holeCoordinates = polygon.getInteriorRingN(holeIndex).getCoordinates();
                for (Coordinate coordinate : holeCoordinates) {
                    points.add(new LatLng(coordinate.y, coordinate.x));
                }
                backgroundOptions.addHole(points);
            }
        }

        Polygon polygonOverlay = googleMap.addPolygon(backgroundOptions);
        int colorInt;
        // The shared area colour is used when more than one alert covers all of these geocodes.
        if (getAlertsForGeocodeIds(geocodeIds).size() > 1) {
            colorInt = getResources().getColor(R.color.alertMapAreasColor);
        } else {
            colorInt = ImageMapper.getAlertImageBackgroundColor(getContext(), currentAlert);
        }
        polygonOverlay.setStrokeColor(colorInt);
        polygonOverlay.setFillColor(ColorUtils.setColorAlpha(colorInt, 0.3f));
        // The tag is the geocode set, read back as a HashSet by findAlertsAtLocation and as a Set
        // by findAreaBounds.
        polygonOverlay.setTag(geocodeIds);
        polygonOverlay.setZIndex(POLYGON_ZINDEX);
        // Further pieces of the alert are kept under their own keys, so a tap finds each of them.
        polygonsSet.put(polygonsSet.containsKey(currentAlert.getId())
                ? currentAlert.getId() + " " + polygonsSet.size() : currentAlert.getId(), polygonOverlay);
    }

    /**
     * Whether any alert covering all of geocodeIds already has a polygon on the map
     * @param geocodeIds identifiers of the area
     */
    private boolean mapHasPolygonWithGeocode(Set<String> geocodeIds) {
        // Only base ids are checked, so an alert that is present only through extra piece keys is
        // not counted.
        for(AlertsResponse.Alert alert : getAlertsForGeocodeIds(geocodeIds)) {
            if (polygonsSet.containsKey(alert.getId())) {
                return true;
            }
        }
        return false;
    }

    @OnCheckedChanged(R.id.radar_toggle)
    protected void onRadarToggled(boolean isChecked) {
        // Saves the choice on every change, including the one onResume triggers from the saved
        // value.
        PrefsManager.getInstance().saveRadarVisible(isChecked);
        if (radarTileOverlay != null) {
            radarTileOverlay.setVisible(isChecked);
        } else {
            // The tile overlay is created on first enable once the map is ready, and again after
            // each clear of the map; other toggles only change its visibility.
            if (isChecked && googleMap != null) {
                radarTileOverlay = googleMap.addTileOverlay(getRadarTileOverlayOptions());
                radarTileOverlay.setVisible(true);
            }
        }
    }

    private int getScreenHeight(){
        // Subtracts a fixed 131 dp from the height; for example, at density 2.0 with 1600 px that
        // leaves 1600 − 262 = 1338 px.
        float bottomOffset = getResources().getDisplayMetrics().density * 131;
        return (int) (getResources().getDisplayMetrics().heightPixels - bottomOffset);
    }

    /**
     * The full display width in pixels, used for camera fits and padding.
     */
    private int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

}
