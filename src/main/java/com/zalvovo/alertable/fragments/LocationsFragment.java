/*
 * Lets the user build a list of watched locations, by typing in a search box or by long-pressing a
 * map, and draws each chosen location on a Google Map as polygons or a marker. Typed text is first
 * matched against the local location DB, and Places autocomplete is queried only when that finds
 * nothing. A chosen prediction is resolved through the app API's geocodePoint call into geocodes
 * and polygons, merged into a UserLocation by onUserLocationResolved, and handed to
 * addUserLocation. addUserLocation keeps mUserLocations sorted and the adapter in step, then draws
 * overlays tagged with an annotation id so removeLocationOverlays can find them later. The map can
 * arrive after the list is loaded, so onMapReady and network reconnects reload the list and redraw
 * it; the host LocationActivity supplies network state and is told of list changes.
 */
package com.zalvovo.alertable.fragments;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.activities.LocationActivity;
import com.zalvovo.alertable.activities.OnBoardingActivity;
import com.zalvovo.alertable.activities.UserLocationActivity;
import com.zalvovo.alertable.adapters.LocationPredictionsAdapter;
import com.zalvovo.alertable.adapters.UserLocationsRecyclerAdapter;
import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.api.ApiService;
import com.zalvovo.alertable.api.model.AreaResponse;
import com.zalvovo.alertable.api.model.GeocodeResponseItem;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.events.ConnectionChangedEvent;
import com.zalvovo.alertable.managers.LocationsDbManager;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.model.Location;
import com.zalvovo.alertable.utils.LabelProvider;
import com.zalvovo.alertable.utils.StringUtils;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Subclasses supply only onUserLocationClick, and everything else here is shared: search, map
 * drawing and API resolution. The class is also the map's ready callback and the listener the
 * predictions adapter calls when a row is chosen.
 */
public abstract class LocationsFragment extends Fragment implements OnMapReadyCallback,
        LocationPredictionsAdapter.OnLocationPredictionSelectedListener {
    static final String TAG = StringUtils.getTAG(LocationsFragment.class);
    /**
     * Separates the location name from its joined geocodes inside an annotation id, e.g.
     * "Harbour|geocodes:1234". geocodesFromAnnotationId splits on this same constant, so both
     * sides must keep using it.
     */
    static final String codesTagDelimiter = "|geocodes:";

    /**
     * Host activity, cast in onAttach. It supplies network state and is told of list changes.
     * Inside onCreateView a local FragmentActivity of the same name shadows it.
     */
    private LocationActivity activity;
    /**
     * Null until onMapReady. addMapAnnotation draws nothing while it is null, which is why
     * onMapReady reloads the list.
     */
    private GoogleMap googleMap;
    /**
     * Markers of locations drawn as polygons; onCameraMove shows or hides them by zoom level.
     */
    private final List<Marker> mPolygonMarkers = new ArrayList<>();
    /**
     * Markers placed at a location's center point, whose bounds polygon is hidden; these stay
     * visible at every zoom.
     */
    private final List<Marker> mMarkers = new ArrayList<>();
    /**
     * Every polygon drawn, visible or hidden, each tagged with its annotation id; the camera fit
     * in addMapAnnotation covers all of them.
     */
    private final List<Polygon> polygons = new ArrayList<>();

    @BindView(R.id.instructions)
    TextView instructionsView;
    @BindView(R.id.linear_layout)
    LinearLayout linearLayout;
    @BindView(R.id.location_search)
    SearchView searchView;
    @BindView(R.id.location_list)
    ListView locationList;
    @BindView(R.id.title)
    TextView titleView;
    @BindView(R.id.added_list)
    RecyclerView addedRecyclerView;
    @BindView(R.id.empty_locations)
    TextView emptyLocations;
    @BindView(R.id.add_location_instruction)
    TextView addLocationInstructions;
    @BindView(R.id.delete_location_instruction)
    TextView deleteLocationInstructions;
    @BindView(R.id.nested_scroll_view)
    NestedScrollView scrollView;
    /**
     * Overlay above the map; its touch listener stops the enclosing scroll view from taking over
     * map drags.
     */
    @BindView(R.id.transparent_image)
    ImageView transparentImage;
    @Nullable
    private OnKeyboardShownListener onKeyboardShownListener;
    private PlacesClient mPlacesClient;

    /**
     * Places autocomplete session token. It is renewed each time the search box gains focus and
     * reused for that session's autocomplete requests and the later fetchPlace.
     */
    private AutocompleteSessionToken mToken;
    LocationPredictionsAdapter.PlacesAutocompletePredictionAdapter mPredictionsAdapter;
    UserLocationsRecyclerAdapter mUserLocationsAdapter;

    /**
     * Locations currently chosen. The recycler adapter renders this same list instance, so each
     * change is followed by notifyDataSetChanged.
     */
    protected List<UserLocation> mUserLocations = new ArrayList<>();

    /**
     * Stays null if building it throws in onCreateView; the adapter then receives null.
     */
    protected LabelProvider mLabelProvider;
    /**
     * Map of custom suggestions parsed from the JSON in Globals, with its key set kept in
     * mLocationSuggestionKeys.
     */
    private HashMap<String, LocationSuggestion> mCustomLocationSuggestions;
    private Set<String> mLocationSuggestionKeys;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are bound by ButterKnife before any listener below touches them.
        View view = inflater.inflate(R.layout.fragment_on_boarding_locations, container, false);
        ButterKnife.bind(this, view);

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Connects the SearchView to the host activity's searchable configuration, looked up
            // by its component name; this is skipped when no activity or search service is
            // available.
            Object systemService = activity.getSystemService(Context.SEARCH_SERVICE);
            if (systemService instanceof SearchManager) {
                SearchManager searchManager = (SearchManager) systemService;
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(activity.getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
        }
        // Kept expanded, so the text field is always shown rather than collapsed behind an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.location_search_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Returning false leaves submit to the SearchView's default handling; predictions come
            // only from text changes.
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke refreshes predictions, including clearing the field, in which
                // case an empty query clears them.
                getLocations(newText);
                return true;
            }
        });
        // Focus drives the prediction list. Gaining it shows the list, starts a new Places session
        // and refreshes for the current text; losing it hides both the list and its empty view.
        // clearSearch relies on this to close the list.
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                locationList.setVisibility(View.VISIBLE);
                mToken = AutocompleteSessionToken.newInstance();
                // Ensure the predictions are updated with what is already in the searchView
                getLocations(searchView.getQuery().toString());
                if (onKeyboardShownListener != null) {
                    onKeyboardShownListener.onKeyboardShown(true);
                }
            } else {
                // Both views are hidden together, because ListView otherwise shows the empty view
                // on its own whenever the adapter is empty.
                getActivity().runOnUiThread(() -> {
                    locationList.setVisibility(View.GONE);
                    emptyLocations.setVisibility(View.GONE);
                });
                if (onKeyboardShownListener != null) {
                    onKeyboardShownListener.onKeyboardShown(false);
                }
            }
            // The host's options menu is rebuilt after each focus change.
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        });

        Context context = getContext();
        assert context != null;
        // The adapter calls back onLocationPredictionSelected on this fragment when a row is
        // chosen.
        mPredictionsAdapter = new LocationPredictionsAdapter.PlacesAutocompletePredictionAdapter(context, this);
        locationList.setAdapter(mPredictionsAdapter);

        Collections.sort(mUserLocations, (left, right) -> left.getName().compareTo(right.getName()));

        // Gson needs a TypeToken to keep the map's generic key and value types at runtime.
        Type type = new TypeToken<HashMap<String, LocationSuggestion>>() {
        }.getType();
        mCustomLocationSuggestions =
                new Gson().fromJson(Globals.getCustomLocationSuggestions(), type);
        mLocationSuggestionKeys = mCustomLocationSuggestions.keySet();

        try {
            // If this throws, the stack trace is printed and mLabelProvider stays null.
            mLabelProvider = UserLocationActivity.newLabelProvider(getResources());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Row callbacks: removal updates the list, the map overlays and the next button; a tap
        // goes to the subclass; a check change only refreshes the menu.
        UserLocationsRecyclerAdapter.OnItemClickListener onItemClickListener = new UserLocationsRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemRemove(int pos, UserLocation userLocation) {
                removeUserLocation(userLocation);
                setNextButtonEnabled();
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }
            }

            @Override
            public void onItemClick(int pos, UserLocation userLocation) {
                onUserLocationClick(pos, userLocation);
            }

            @Override
            public void onCheckChanged(int pos, UserLocation userLocation) {
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }
            }
        };

        // Receives mUserLocations by reference, which is why changes elsewhere only need
        // notifyDataSetChanged.
        mUserLocationsAdapter = new UserLocationsRecyclerAdapter(
                getContext(),
                mUserLocations,
                mLabelProvider,
                onItemClickListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        addedRecyclerView.setLayoutManager(layoutManager);
        addedRecyclerView.setAdapter(mUserLocationsAdapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(addedRecyclerView.getContext(), layoutManager.getOrientation());
        addedRecyclerView.addItemDecoration(itemDecoration);
        // Disabled so the list scrolls with the enclosing NestedScrollView instead of on its own.
        addedRecyclerView.setNestedScrollingEnabled(false);

        // The map is a child fragment of the layout; onMapReady arrives later and asynchronously.
        Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment instanceof SupportMapFragment) {
            ((SupportMapFragment) mapFragment).getMapAsync(this);
        }

        // While a finger is down or moving on the overlay, the scroll view is told not to
        // intercept, and returning false lets the event fall through to the map below so it can
        // pan. On release, interception is allowed again and the event is consumed.
        transparentImage.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    return false;

                case MotionEvent.ACTION_UP:
                    scrollView.requestDisallowInterceptTouchEvent(false);
                    return true;

                default:
                    return true;
            }
        });

        // Loads saved locations for the list now. The map is usually not ready yet, so overlays
        // are drawn when onMapReady repeats this call.
        setLocations();

        // ListView then shows emptyLocations on its own whenever the predictions adapter is empty.
        locationList.setEmptyView(emptyLocations);

        // Initially set the list and emptyLocations view to not visible
        locationList.setVisibility(View.GONE);
        emptyLocations.setVisibility(View.GONE);

        return view;
    }

    /**
     * Rebuilds mUserLocations from saved preferences in the preferred language, adding each entry
     * through addUserLocation so overlays are drawn once the map and network are available.
     * Clearing first keeps the duplicate check in addUserLocation from rejecting entries already
     * present. Map overlays are not cleared here; onConnectionChangedEvent clears the map before
     * calling this.
     */
    private void setLocations() {
        mUserLocations.clear();

        List<UserLocation> userLocations =
                PrefsManager.getInstance().getUserLocations(new Locale(Globals.getPreferredLanguage()));
        // Sorted by name before adding; addUserLocation re-sorts the list by title after each
        // insert.
        Collections.sort(userLocations, (left, right) -> left.getName().compareTo(right.getName()));

        for (UserLocation userLocation : userLocations) {
            addUserLocation(userLocation);
        }
    }

    // MARK: User Location Manipulation
    protected void removeUserLocation(UserLocation userLocation) {
        // Relies on UserLocation equality to find the entry. Overlays are found by the same
        // annotation id that addUserLocation tagged them with, and then the adapter and the host
        // activity are updated.
        mUserLocations.remove(userLocation);
        removeLocationOverlays(annotationIdForLocation(userLocation));
        mUserLocationsAdapter.notifyDataSetChanged();
        activity.onUserLocationsChanged(mUserLocations);
    }

    /**
     * Removes each marker and polygon whose tag equals the id, both from the map and from its
     * tracking list; overlays of other locations are left alone. Removing through the iterator
     * avoids a ConcurrentModificationException while looping.
     */
    protected void removeLocationOverlays(@NonNull String annotationId) {

        Iterator<Marker> iterator = mMarkers.iterator();
        while (iterator.hasNext()) {
            Marker marker = iterator.next();
            Object tag = marker.getTag();
            if (tag instanceof String && (tag).equals(annotationId)) {
                marker.remove();
                iterator.remove();
            }
        }

        Iterator<Marker> polygonIterator = mPolygonMarkers.iterator();
        while (polygonIterator.hasNext()) {
            Marker marker = polygonIterator.next();
            Object tag = marker.getTag();
            if (tag instanceof String && (tag).equals(annotationId)) {
                marker.remove();
                polygonIterator.remove();
            }
        }

        Iterator<Polygon> i = polygons.iterator();
        while (i.hasNext()) {
            Polygon polygon = i.next();
            Object tag = polygon.getTag();
            if (tag instanceof String && tag.equals(annotationId)) {
                polygon.remove();
                i.remove();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is registered only between onStart and onStop, so connection events that
        // arrive while it is stopped are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posts to the UI thread, so network callbacks can call it. Setting an empty query fires
     * onQueryTextChange, which clears predictions; clearFocus then fires the focus listener, which
     * hides the list and reports the keyboard as hidden. Does nothing once the fragment is
     * detached from its activity.
     */
    final void clearSearch() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (searchView.getQuery().length() > 0) {
                    // false means the empty query is not submitted.
                    searchView.setQuery("", false);
                }
                searchView.clearFocus();
            });
        }
    }

    /**
     * Only onboarding hosts have a next button. It is enabled once at least one location is
     * chosen: a list size of 1 enables it and 0 disables it.
     */
    final void setNextButtonEnabled() {
        if (activity instanceof OnBoardingActivity) {
            OnBoardingActivity onBoardingActivity = (OnBoardingActivity) activity;
            onBoardingActivity.setNextButtonEnabled(mUserLocations.size() > 0);
        }
    }

    private void showInvalidLocationDialog() {
        // A request that ends after the user left the screen shows nothing.
        if (getContext() == null) {
            return;
        }
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.unable_to_add_location)
                .setMessage(R.string.please_choose_location_in_canada)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    // MARK: Location List

    private void getLocations(String query) {
        // The only path to predictions; it runs on every text change and on focus gain.
        programmaticPlacePredictions(mPlacesClient, query);
    }

    // MARK: Map Manipulation

    protected void addUserLocation(@NonNull UserLocation userLocation) {

        // Duplicates are found through UserLocation equality and ignored, so a reload must clear
        // the list first.
        if (mUserLocations.contains(userLocation)) {
            Log.i(TAG, String.format("duplicate user location: %s", userLocation.getName()));
            return;
        }
        mUserLocations.add(userLocation);
        // Keeps the displayed list ordered by title after each insert.
        Collections.sort(mUserLocations, (left, right) -> left.title.compareTo(right.title));
        mUserLocationsAdapter.notifyDataSetChanged();

        // Offline, only the list is updated; onConnectionChangedEvent rebuilds everything once the
        // network returns.
        if (!activity.isNetworkAvailable()) {
            return;
        }

        String annotationTag = annotationIdForLocation(userLocation);

        if (userLocation.showPolygonAnnotations()) {

            List<String> polygons = userLocation.getPolygons();
            if (polygons.isEmpty()) {
                // No stored polygons: fetch the area of each numeric geocode from the API
                List<String> geocodes = userLocation.getGeocodes();
                for (String geocode : geocodes) {
                    Integer geocodeId;
                    try {
                        // Non-numeric geocodes can't be requested by id and are skipped, e.g. "12"
                        // is fetched and "A1" is not.
                        geocodeId = Integer.parseInt(geocode);
                    } catch (NumberFormatException e) {
                        continue;
                    }

                    // Retrofit delivers this callback on the Android main thread, where map calls
                    // are allowed. A response that arrives after the fragment detaches draws
                    // nothing, because addMapAnnotation checks isAdded.
                    ApiManager.getInstance().getService().getArea(geocodeId).enqueue(new Callback<AreaResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<AreaResponse> call, @NonNull Response<AreaResponse> response) {
                            AreaResponse areaResponse;
                            if (response.isSuccessful() && ((areaResponse = response.body()) != null)
                                    && areaResponse.polygon != null) {
                                List<PolygonOptions> optionsList =
                                        getPolygonOptionsForStrings(areaResponse.polygon);
                                int count = 0;
                                for (PolygonOptions options : optionsList) {
                                    // Only the last polygon of each response gets a marker, so a
                                    // location with three numeric geocodes can show three markers,
                                    // one per area.
                                    boolean last = count == optionsList.size() - 1;
                                    addMapAnnotation(annotationTag, null, options,
                                            last, false, userLocation.title);
                                    count++;
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<AreaResponse> call, @NonNull Throwable t) {
                            // A failure only logs and reports the failing URL to Crashlytics; the
                            // location stays in the list without overlays.
                            Log.d(TAG, "Callback<AreaResponse> onFailure: " + t.getMessage());
                            String url = call.request().url().toString();
                            FirebaseCrashlytics.getInstance().setCustomKey("FailingURLStringKey", url);
                            FirebaseCrashlytics.getInstance().recordException(t);
                        }
                    });
                }
            } else {
                // Stored polygons are drawn at once with a single marker for the whole location,
                // e.g. two stored polygons give one marker at the center of the second polygon.
                int count = 0;
                List<PolygonOptions> polygonOptionsForStrings = getPolygonOptionsForStrings(polygons);
                for (PolygonOptions options : polygonOptionsForStrings) {
                    boolean last = count == polygonOptionsForStrings.size() - 1;
                    addMapAnnotation(annotationTag, null, options, last, false, userLocation.title);
                    count++;
                }
            }
        } else {
            String center = userLocation.getCenter();
            if (center != null) {
                // center must be "lat,lng", e.g. "45.5,-73.6"; any other number of parts draws
                // nothing.
                String[] latLngParts = center.split(",");
                if (latLngParts.length == 2) {
                    try {
                        double latitude = Double.parseDouble(latLngParts[0]);
                        double longitude = Double.parseDouble(latLngParts[1]);
                        LatLng latLng = new LatLng(latitude, longitude);

                        PolygonOptions polygonOptions = null;
                        if (userLocation.bounds != null) {
                            polygonOptions = getPolygonOptionsForBoundsString(userLocation.bounds);
                        }
                        // addWithoutPolygon true hides the bounds rectangle while the camera still
                        // fits it, and files the center marker in mMarkers so zoom never hides it.
                        addMapAnnotation(annotationTag, latLng, polygonOptions, true, true, userLocation.title);
                    } catch (NumberFormatException e) {
                        // an unparsable center is skipped
                    }
                }
            }
        }
    }

    /**
     * Parses space-separated "lat,lng" pairs. Tokens without exactly one comma are skipped, e.g.
     * "45,-75 x 46,-74" yields two points.
     */
    private List<LatLng> getPointsFromString(String pointsString) {
        List<LatLng> list = new ArrayList<>();
        String[] points = pointsString.split(" ");
        for (String point : points) {
            String[] latLngParts = point.split(",");
            if (latLngParts.length == 2) {
                try {
                    double latitude = Double.parseDouble(latLngParts[0]);
                    double longitude = Double.parseDouble(latLngParts[1]);
                    LatLng latLng = new LatLng(latitude, longitude);
                    list.add(latLng);
                } catch (NumberFormatException e) {
                    // any unparsable point invalidates the whole string
                    return new ArrayList<>();
                }
            }
        }
        return list;
    }

    /**
     * Expects exactly two points, southwest then northeast, in the format of the boundingBox
     * strings built in this class, and returns the four corners in order. E.g. "45,-76 46,-75"
     * gives (45,-76), (45,-75), (46,-75), (46,-76). Any other point count returns options with no
     * points.
     */
    private PolygonOptions getPolygonOptionsForBoundsString(String boundsString) {
        PolygonOptions polygonOptions = new PolygonOptions();
        List<LatLng> list = getPointsFromString(boundsString);
        if (list.size() == 2) {
            LatLng southwest = list.get(0),
                    northeast = list.get(1);
            polygonOptions.add(new LatLng(southwest.latitude, southwest.longitude));
            polygonOptions.add(new LatLng(southwest.latitude, northeast.longitude));
            polygonOptions.add(new LatLng(northeast.latitude, northeast.longitude));
            polygonOptions.add(new LatLng(northeast.latitude, southwest.longitude));
        }
        return polygonOptions;
    }

    /**
     * Each string is one polygon made of space-separated "lat,lng" points; each resulting options
     * object keeps that polygon's points in order.
     */
    private List<PolygonOptions> getPolygonOptionsForStrings(List<String> polygonStrings) {
        List<PolygonOptions> optionsList = new ArrayList<>();
        for (String polygonString : polygonStrings) {
            String[] pointsStrings = polygonString.split(" ");
            PolygonOptions polygonOptions = new PolygonOptions();
            for (String pointsString : pointsStrings) {
                String[] pointStrings = pointsString.split(",");
                try {
                    // latitude is capped at 89
                    double latitude = Math.min(Double.parseDouble(pointStrings[0]), 89.0);
                    double longitude = Double.parseDouble(pointStrings[1]);
                    LatLng latLng = new LatLng(latitude, longitude);
                    polygonOptions.add(latLng);
                } catch (NumberFormatException e) {
                    // an unparsable point drops the whole polygon
                    polygonOptions = null;
                    break;
                }
            }
            if (polygonOptions != null) {
                optionsList.add(polygonOptions);
            }
        }
        return optionsList;
    }

    @NonNull
    private static String annotationIdForLocation(UserLocation location) {
        String annotationId = "";
        if (location.getName() != null) {
            annotationId += location.getName();
        }
        annotationId += codesTagDelimiter;
        List<String> geocodes = location.getGeocodes();
        annotationId += TextUtils.join("", geocodes);
        return annotationId;
    }

    @NonNull
    private static String geocodesFromAnnotationId(String annotationId) {
        if (annotationId != null) {
            int idx = annotationId.indexOf(codesTagDelimiter);
            if (idx > -1) {
                // Moves past the delimiter so only the geocode text remains.
                idx += codesTagDelimiter.length();
                return annotationId.substring(idx);
            }
        }
        return "";
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.setMinZoomPreference(2.5f);

        Double centerLatitude = Double.parseDouble(getString(R.string.defaultLat));
        Double centerLongitude = Double.parseDouble(getString(R.string.defaultLng));
        Float defaultZoom = Float.parseFloat(getString(R.string.defaultZoom));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(centerLatitude, centerLongitude)).zoom(defaultZoom).build();
        this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        this.googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // Polygon markers show only below zoom 6, and only when their joined geocode text
                // is longer than two characters. E.g. the tag "Harbour|geocodes:1234" is visible
                // at zoom 5 and hidden at zoom 7, while "X|geocodes:12" is always hidden.
                for (Marker marker : mPolygonMarkers) {
                    Object tag = marker.getTag();
                    if (tag instanceof String) {
                        String geocodes = geocodesFromAnnotationId((String) tag);
                        marker.setVisible(
                                (geocodes.length() > 2) &&
                                        (googleMap.getCameraPosition().zoom < 6)
                        );
                    }
                }
            }

        });
        // A long press reverse-geocodes the point to at most one address. A match goes to
        // onAddLocationFromLongClick, no match shows the invalid-location dialog, and an
        // IOException ends the attempt silently.
        this.googleMap.setOnMapLongClickListener(latLng -> {
            Context context = getContext();

            // The geocoder may wait on the network, so it runs off the UI thread and its result
            // is handled back on it.
            new Thread(() -> {
                Geocoder geocoder = new Geocoder(context);
                List<Address> addresses;
                try {
                    addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                } catch (IOException e) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        onAddLocationFromLongClick(latLng, address);
                    } else {
                        showInvalidLocationDialog();
                    }
                });
            }).start();
        });

        // This reload is what draws the overlays for locations loaded in onCreateView, because the
        // map was still null then.
        setLocations();
    }

    /**
     * Draws one polygon and/or marker for annotationId, then moves the camera to fit all tracked
     * polygons. Without a given latLng, the marker goes to the center of the polygon's bounding
     * box. Nothing happens before the map is ready or after the fragment is detached.
     */
    private void addMapAnnotation(
            @NonNull String annotationId,
            @Nullable LatLng latLng,
            @Nullable PolygonOptions polygonOptions,
            boolean addMarker, boolean addWithoutPolygon, String markerTitle) {
        if (googleMap != null && isAdded()) {
            if (polygonOptions != null) {
                Polygon polygon = googleMap.addPolygon(polygonOptions);
                polygon.setStrokeColor(getResources().getColor(R.color.locationMapColor));
                polygon.setFillColor(getResources().getColor(R.color.locationMapColor_20));
                polygon.setTag(annotationId);
                // Hidden polygons still count toward the camera fit below.
                polygon.setVisible(!addWithoutPolygon);
                polygons.add(polygon);

                if (latLng == null) {
                    List<LatLng> points = polygon.getPoints();
                    latLng = getPolygonCenterPoint(points);
                }
            }

            // The marker position is either the latLng passed in or the one derived from the
            // polygon above.
            if (addMarker) {
                addUserLocationMarker(latLng, annotationId, !addWithoutPolygon, markerTitle);
            }

            // adjust zoom to account for visible polygons (centering)
            Resources resources = getResources();
            int pixelsWide = resources.getDisplayMetrics().widthPixels;
            // Worked example: a screen 1080 px wide at density 2.75 gives a fit area of 1080 by
            // 550 px and a padding of min(108, 110) = 108 px.
            int pixelsHigh = (int) (200 *  resources.getDisplayMetrics().density);
            int padding = Math.min(
                    (int) (pixelsWide * .10),
                    (int) (pixelsHigh * .2)
            );

            // The camera fits every tracked polygon, including invisible bounds polygons and those
            // of other locations, not just the one added. With none tracked, it stays.
            if (polygons.isEmpty()) {
                return;
            }
            LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
            for (Polygon poly : polygons) {
                List<LatLng> points = poly.getPoints();
                for (LatLng point : points) {
                    if (point.latitude > 70) {
                        // Latitudes above 70 are clamped so the camera bounds don't zoom out too far
                        latLngBuilder.include(new LatLng(70, point.longitude));
                    } else {
                        latLngBuilder.include(point);
                    }
                }
            }
            // Fits the bounds into a fixed width-by-height box rather than the map view's measured
            // size.
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                    latLngBuilder.build(),
                    pixelsWide,
                    pixelsHigh,
                    padding);

            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Places a marker titled with the location title and tagged with its annotation id. With
     * addPolygonReference it goes into mPolygonMarkers, where onCameraMove controls its
     * visibility; otherwise it goes into mMarkers.
     */
    private void addUserLocationMarker(
            @NonNull LatLng latLng,
            String annotationId,
            boolean addPolygonReference, String title) {

        MarkerOptions options = new MarkerOptions().position(latLng);
        Marker marker = googleMap.addMarker(options);
        if (title != null) {
            marker.setTitle(title);
        }
        marker.setTag(annotationId);
        if (addPolygonReference) {
            mPolygonMarkers.add(marker);
        } else {
            mMarkers.add(marker);
        }
    }

    /**
     * Returns the center of the points' bounding box, not the polygon's area centroid, e.g. (0,0),
     * (0,2), (2,2), (2,0) gives (1,1).
     */
    private LatLng getPolygonCenterPoint(List<LatLng> polygonPointsList) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < polygonPointsList.size(); i++) {
            builder.include(polygonPointsList.get(i));
        }
        LatLngBounds bounds = builder.build();
        return bounds.getCenter();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a LocationActivity; any other host makes this cast throw
        // ClassCastException.
        activity = (LocationActivity) context;
    }

    /**
     * Runs on the main thread. When the network is available, the map and all tracking lists are
     * cleared and the locations reloaded, since addUserLocation skipped drawing while offline. A
     * lost connection changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionChangedEvent(ConnectionChangedEvent event) {
        if (activity.isNetworkAvailable()) {
            mUserLocations.clear();
            // Before the map is ready there is nothing to clear; onMapReady draws the list.
            if (googleMap != null) {
                googleMap.clear();
            }
            mMarkers.clear();
            mPolygonMarkers.clear();
            polygons.clear();
            setLocations();
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            setNextButtonEnabled();
        }
    }

    /**
     * The listener is told true when the search box gains focus and false when it loses it.
     */
    public void setOnKeyboardShownListener(@Nullable OnKeyboardShownListener onKeyboardShownListener) {
        this.onKeyboardShownListener = onKeyboardShownListener;
    }

    /**
     * Without a client only local DB matches appear. Places selections also use this client, and
     * such selections only exist after it has produced predictions.
     */
    public void setPlacesClient(PlacesClient placesClient) {
        mPlacesClient = placesClient;
    }

    /**
     * Gson model for one entry of the custom suggestions JSON map: a title, a subtitle and a list
     * of codes that stays empty when the JSON omits it.
     */
    private static class LocationSuggestion {
        @SerializedName("title")
        public String title;
        @SerializedName("subtitle")
        public String subtitle;

        @SerializedName("codes")
        public List<String> codes = new ArrayList<>();
    }

    /**
     * Subclasses decide what tapping a chosen location row does.
     */
    protected abstract void onUserLocationClick(int pos, UserLocation userLocation);

    /**
     * Fills the predictions list for filter. Local DB matches take priority: if any exist, they
     * are shown with no session token and Places is not queried. Otherwise Places autocomplete is
     * asked for geocode-type results in CA within the search bounds, using the current session
     * token.
     */
    private void programmaticPlacePredictions(final PlacesClient client, final String filter) {

        if (getActivity() == null) {
            return;
        }
        // An empty query clears the list instead of searching.
        if (filter.isEmpty()) {
            mPredictionsAdapter.clearPredictions();
            return;
        }

        final List<LocationPredictionsAdapter.LocationPrediction> predictions = new ArrayList<>();
        // Add matching locations from the local DB
        List<Location> locations = LocationsDbManager.getInstance().getLocations(filter);
        for (Location location : locations) {
            // The location code serves as the id and, split on spaces, as the geocode list, e.g.
            // "12 34" gives ["12", "34"].
            LocationPredictionsAdapter.CustomLocationPrediction customPrediction = new LocationPredictionsAdapter.CustomLocationPrediction(
                    location.getCode(),
                    location.getName(),
                    location.getSubTitle(),
                    Arrays.asList(location.getCode().split(" ")));
            predictions.add(customPrediction);
        }

        if (predictions.size() > 0) {
            // We were able to find a location from the local DB
            mPredictionsAdapter.setPredictions(null, predictions);
            return;
        }

        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationRestriction(Globals.LOCATION_SEARCH_BOUNDS)
                .setCountries("CA")
                .setTypeFilter(TypeFilter.GEOCODE)
                .setSessionToken(mToken)
                .setQuery(filter)
                .build();

        // With no client set, no Places query is made and the list keeps its previous contents.
        if (client == null) {
            return;
        }

        client.findAutocompletePredictions(request)
                .addOnSuccessListener((FindAutocompletePredictionsResponse response) -> {
                    for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                        if (isAllowedPlacePrediction(prediction)) {
                            LocationPredictionsAdapter.PlacesAutocompletePredictionAdapter.WrappedPlacesLocationPrediction locationPrediction = new LocationPredictionsAdapter.PlacesAutocompletePredictionAdapter.WrappedPlacesLocationPrediction(
                                    prediction,
                                    new Locale(Globals.getPreferredLanguage()));
                            // Places results are checked by text against those already kept, so
                            // duplicates are dropped.
                            if (!doesPredictionsContain(predictions, locationPrediction)) {
                                predictions.add(locationPrediction);
                            }
                        }
                    }
                    // The token goes with the predictions, so a later selection fetches the place
                    // in the same session.
                    mPredictionsAdapter.setPredictions(mToken, predictions);
                })
                .addOnFailureListener((error) -> {
                    if (error instanceof ApiException) {
                        ApiException apiException = (ApiException) error;
                        Log.e(TAG, "Place not found: " + apiException.getStatusCode());
                    }
                    // On failure the list is set to the predictions gathered so far; at this point
                    // there are no local matches, so the empty view appears.
                    mPredictionsAdapter.setPredictions(null, predictions);
                });
    }

    /**
     * Accepts a prediction only if its full text contains a required keyword (when Globals lists
     * any), it has no ROUTE type, and it has a GEOCODE or POLITICAL type; types are compared by
     * lowercased enum name. E.g. [LOCALITY, POLITICAL] passes, [ROUTE, GEOCODE] fails because the
     * exclusion is checked first, and [ESTABLISHMENT] fails.
     */
    private boolean isAllowedPlacePrediction(AutocompletePrediction prediction) {
        final List<String> allowedTypes = Arrays.asList("GEOCODE", "POLITICAL");
        final List<String> excludedTypes = Collections.singletonList("ROUTE");

        // Check that the place prediction text contains at least 1 of the keywords specified in Globals
        if (Globals.LOCATIONS_MUST_CONTAIN.length > 0) {
            SpannableString fullText = prediction.getFullText(null);
            // A prediction without full text skips the keyword test.
            if (fullText != null) {
                if (!StringUtils.stringContainsAny(fullText.toString(), Globals.LOCATIONS_MUST_CONTAIN)) {
                    return false;
                }
            }
        }

        // Convert the prediction place type enummeration to a list of strings
        List<String> placeTypeStringList = new ArrayList<>();
        for (Place.Type type : prediction.getPlaceTypes()) {
            placeTypeStringList.add(type.name().toLowerCase());
        }

        // Check that the result types don't include any of the "disallowed types"
        for (String type : excludedTypes) {
            if (placeTypeStringList.contains(type.toLowerCase())) return false;
        }

        // Check that the result types do include at least 1 of the "allowed types"
        for (String type : allowedTypes) {
            if (placeTypeStringList.contains(type.toLowerCase())) return true;
        }

        return false;
    }

    /**
     * Texts are compared ignoring case; two null secondary texts match, but one null does not.
     * E.g. "Elm St"/"Northfield" matches an existing "elm st"/"NORTHFIELD", while "Elm St" with a
     * null secondary text does not match it.
     */
    private boolean doesPredictionsContain(
            List<LocationPredictionsAdapter.LocationPrediction> predictions,
            LocationPredictionsAdapter.LocationPrediction prediction) {
        boolean contains = false;
        String primaryText = prediction.getPrimaryText();
        String secondaryText = prediction.getSecondaryText();
        // Only the first prediction with the same primary text is compared
        for (LocationPredictionsAdapter.LocationPrediction predict : predictions) {
            if (predict.getPrimaryText().equalsIgnoreCase(primaryText)) {
                if (secondaryText != null && predict.getSecondaryText() != null) {
                    contains = secondaryText.equalsIgnoreCase(predict.getSecondaryText());
                } else {
                    contains = secondaryText == null && predict.getSecondaryText() == null;
                }
                break;
            }
        }
        return contains;
    }

    /**
     * Maps a place's types to one of the four keys sent as placeType to geocodePoint, comparing
     * enum names without case, e.g. a LOCALITY type yields "Locality". Keys are visited in HashMap
     * iteration order, not in the order written. Null or empty types give null, and so does a
     * place that matches no key.
     */
    private String getPlaceType(Place place) {
        // Convert the place type enum to a string.
        Map<String, String[]> mapping = new HashMap<>();
        mapping.put("SubLocality", new String[]{ "SubLocality" });
        mapping.put("Locality", new String[]{ "Locality", "ADMINISTRATIVE_AREA_LEVEL_3"});
        mapping.put("SubAdministrativeArea", new String[]{ "SubAdministrativeArea", "ADMINISTRATIVE_AREA_LEVEL_2" });
        mapping.put("AdministrativeArea", new String[]{ "AdministrativeArea", "ADMINISTRATIVE_AREA_LEVEL_1" });

        final List<Place.Type> types = place.getTypes();
        if (types == null || types.isEmpty()) return null;

        // Returns the first mapping key that matches any of the place types
        for (final Map.Entry<String, String[]> entry : mapping.entrySet()) {
            for (final String type : entry.getValue()) {
                for (final Place.Type placeType : types)
                    if (placeType.name().compareToIgnoreCase(type) == 0) return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Places predictions are resolved through fetchPlace and the API. Local DB predictions already
     * carry geocodes, so each is wrapped in a single full-confidence response with no polygons,
     * point or bounds and resolved directly with the type "locality".
     */
    @Override
    public void onLocationPredictionSelected(LocationPredictionsAdapter.LocationPrediction
                                                     prediction) {
        if (prediction instanceof LocationPredictionsAdapter.PlacesAutocompletePredictionAdapter.WrappedPlacesLocationPrediction) {
            onPlacesLocationPredictionSelection(
                    mPredictionsAdapter.getToken(),
                    (LocationPredictionsAdapter.PlacesAutocompletePredictionAdapter.WrappedPlacesLocationPrediction) prediction
            );
        } else if (prediction instanceof LocationPredictionsAdapter.CustomLocationPrediction) {
            LocationPredictionsAdapter.CustomLocationPrediction customPrediction = (LocationPredictionsAdapter.CustomLocationPrediction) prediction;
            GeocodeResponseItem resp = new GeocodeResponseItem();
            resp.confidence = 1;
            resp.geocodes = customPrediction.getGeocodes();
            resp.name = prediction.getPrimaryText();
            resp.polygons = Arrays.asList();

            onUserLocationResolved(
                    prediction.getPrimaryText(),
                    prediction.getSecondaryText(),
                    null,
                    null,
                    Collections.singletonList("locality"),
                    Collections.singletonList(resp)
            );
        }
    }

    /**
     * Fetches the place's id, name, address parts, position, viewport and types in the same
     * autocomplete session, then asks geocodePoint to turn the position, viewport, name and place
     * type into geocodes. A successful body goes to onGeocodeResponseReady. An unsuccessful
     * response or network failure shows the invalid-location dialog, and a fetchPlace failure only
     * logs and resets the search.
     */
    public void onPlacesLocationPredictionSelection(
            AutocompleteSessionToken token,
            LocationPredictionsAdapter.PlacesAutocompletePredictionAdapter.WrappedPlacesLocationPrediction location) {
        FetchPlaceRequest request = FetchPlaceRequest.builder(
                location.getId(),
                Arrays.asList(
                        Place.Field.ID,
                        Place.Field.NAME,
                        Place.Field.ADDRESS_COMPONENTS,
                        Place.Field.LAT_LNG,
                        Place.Field.VIEWPORT,
                        Place.Field.TYPES))
                .setSessionToken(token)
                .build();
        mPlacesClient.fetchPlace(request).addOnSuccessListener((response) -> {
            Place place = response.getPlace();

            String firebaseInstanceId = FirebaseInstanceId.getInstance().getToken();
            ApiService apiService = ApiManager.getInstance().getService();
            String placeType = getPlaceType(place);

            LatLng latLng = place.getLatLng();
            LatLngBounds bounds = place.getViewport();

            String point = null;
            if (latLng != null) {
                // Point format is "lat,lng", e.g. 45.5 and -73.6 give "45.5,-73.6".
                point = String.format("%s,%s", latLng.latitude, latLng.longitude);
            }

            String boundingBox = null;
            if (bounds != null) {
                LatLng southwest = bounds.southwest;
                LatLng northeast = bounds.northeast;
                if (southwest != null && northeast != null) {
                    // The bounding box is "swLat,swLng neLat,neLng", the format
                    // getPolygonOptionsForBoundsString reads back, e.g. "45.4,-73.9 45.7,-73.4".
                    boundingBox = String.format("%s,%s %s,%s", southwest.latitude, southwest.longitude, northeast.latitude, northeast.longitude);
                }
            }

            apiService.geocodePoint(firebaseInstanceId, point, null, boundingBox, place.getName(), placeType).enqueue(
                    new Callback<List<GeocodeResponseItem>>() {
                        @Override
                        public void onResponse(@NonNull Call<List<GeocodeResponseItem>> call, @NonNull Response<List<GeocodeResponseItem>> response) {

                            if (response.isSuccessful() && response.body() != null) {
                                onGeocodeResponseReady(location, place, response.body());
                            } else {
                                showInvalidLocationDialog();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<List<GeocodeResponseItem>> call, @NonNull Throwable t) {
                            clearSearch();
                            setNextButtonEnabled();
                            showInvalidLocationDialog();
                        }
                    }
            );
        }).addOnFailureListener((error) -> {
            Log.e(TAG, error.getMessage());
            clearSearch();
            setNextButtonEnabled();
        });
    }

    /**
     * Rebuilds the point and bounding-box strings from the place and collects its type names into
     * a set, which drops duplicates and any order, then passes them on with the API responses. An
     * empty response list adds nothing, but the search and next button are still reset.
     */
    protected void onGeocodeResponseReady(
            LocationPredictionsAdapter.LocationPrediction
                    location,
            Place place,
            List<GeocodeResponseItem> geocodeResponses) {
        if (!geocodeResponses.isEmpty()) {
            LatLng latLng = place.getLatLng();
            String point = null,
                    boundingBox = null;

            if (latLng != null) {
                point = String.format("%s,%s", latLng.latitude, latLng.longitude);
            }

            LatLngBounds bounds = place.getViewport();
            if (bounds != null) {
                LatLng southwest = bounds.southwest;
                LatLng northeast = bounds.northeast;
                if (southwest != null && northeast != null) {
                    boundingBox = String.format("%s,%s %s,%s", southwest.latitude, southwest.longitude, northeast.latitude, northeast.longitude);
                }
            }


            Set<String> types = new HashSet<>();
            for (Place.Type t : place.getTypes()) {
                types.add(t.name());
            }

            onUserLocationResolved(
                    location.getPrimaryText(),
                    location.getSecondaryText(),
                    point, boundingBox,
                    new ArrayList<>(types),
                    geocodeResponses
            );
        }

        clearSearch();
        setNextButtonEnabled();
    }

    /**
     * Merges all responses into one UserLocation: geocodes are combined through a HashSet, so
     * duplicates drop and order is not kept; polygons are concatenated; and the name comes from
     * the first response. E.g. responses with geocodes [1,2] and [2,3] give {1,2,3}. Title and
     * subtitle come from the caller's texts. Both outcomes reset the search and next button.
     */
    protected void onUserLocationResolved(
            String primaryText,
            String secondaryText,
            String point,
            String boundingBox,
            List<String> types,
            List<GeocodeResponseItem> geocodeResponses) {
        if (!geocodeResponses.isEmpty()) {

            Set<String> geocodes = new HashSet<>();
            List<String> polygons = new ArrayList<>();
            for (GeocodeResponseItem response : geocodeResponses) {
                geocodes.addAll(response.geocodes);
                polygons.addAll(response.polygons);
            }

            UserLocation userLocation = new UserLocation(
                    geocodeResponses.get(0).name,
                    new ArrayList<>(geocodes));
            userLocation.title = primaryText;
            userLocation.subTitle = secondaryText;
            userLocation.center = point;
            userLocation.bounds = boundingBox;
            userLocation.setPolygons(polygons);
            userLocation.types = types;
            // addUserLocation may ignore this as a duplicate; the host is told of the list either
            // way.
            addUserLocation(userLocation);
            activity.onUserLocationsChanged(mUserLocations);
        }

        clearSearch();
        setNextButtonEnabled();
    }

    /**
     * Marks the pressed point with a temporary marker and asks geocodePoint for geocodes at that
     * point. The press is accepted only if the address is in CA, or has no country code, and the
     * first returned geocode matches a local DB location. The temporary marker is removed once the
     * request finishes, whether it succeeds or fails.
     */
    protected void onAddLocationFromLongClick(LatLng latLng, Address address) {
        MarkerOptions options = new MarkerOptions()
                .title(address.getLocality())
                .position(new LatLng(latLng.latitude, latLng.longitude));
        final Marker marker = googleMap.addMarker(options);

        String firebaseInstanceId = FirebaseInstanceId.getInstance().getToken();
        ApiService apiService = ApiManager.getInstance().getService();
        String point = String.format("%s,%s", latLng.latitude, latLng.longitude);

        apiService.geocodePoint(firebaseInstanceId, point, null, null, address.getLocality(), "SubLocality")
                .enqueue(new Callback<List<GeocodeResponseItem>>() {
                    @Override
                    public void onResponse(@NonNull Call<List<GeocodeResponseItem>> call, @NonNull Response<List<GeocodeResponseItem>> response) {

                        if (response.isSuccessful() && response.body() != null) {
                            Log.d(TAG, response.body().toString());
                            // A null country code is let through; only a code other than CA is
                            // rejected.
                            if (address.getCountryCode() != null && !address.getCountryCode().equals("CA")) {
                                showInvalidLocationDialog();
                            } else {
                                // Match the first returned geocode to a location in the local DB
                                List<GeocodeResponseItem> responseItems = response.body();
                                // Only the first geocode of the first response item is looked up
                                // in the local DB. An empty reply, or a first item without
                                // geocodes, matches nothing.
                                Location matchingLocation = responseItems.isEmpty() || responseItems.get(0).geocodes == null || responseItems.get(0).geocodes.isEmpty()
                                        ? null : LocationsDbManager.getInstance().getLocationsByGeocode(responseItems.get(0).geocodes.get(0));
                                // Southwest and northeast are the same point, so the bounding box
                                // has zero size, e.g. "45.5,-73.6 45.5,-73.6".
                                LatLng southwest = latLng;
                                LatLng northeast = latLng;
                                LatLngBounds bounds = new LatLngBounds(southwest, northeast);

                                southwest = bounds.southwest;
                                northeast = bounds.northeast;

                                String boundingBox = null;
                                if (southwest != null && northeast != null) {
                                    boundingBox = String.format("%s,%s %s,%s", southwest.latitude, southwest.longitude, northeast.latitude, northeast.longitude);
                                }

                                if (matchingLocation != null) {

                                    UserLocation location;
                                    // With a street, the title is the street with any house number
                                    // in front, e.g. "12" and "Elm St" give "12 Elm St", and the
                                    // subtitle is the locality, region and country code. Otherwise
                                    // the DB location's name is wrapped in the location_in format
                                    // string.
                                    if (address.getThoroughfare() != null) {
                                        String title = address.getThoroughfare();
                                        if (address.getSubThoroughfare() != null) {
                                            title = String.format("%s %s", address.getSubThoroughfare(), title);
                                        }
                                        String subTitle = String.format("%s, %s, %s",
                                                address.getLocality(), address.getAdminArea(), address.getCountryCode());
                                        location = new UserLocation(
                                                title,
                                                Arrays.asList(matchingLocation.getCode())
                                        );
                                        location.subTitle = subTitle;
                                    } else {
                                        String localizedLocation = String.format(
                                                getString(R.string.location_in),
                                                matchingLocation.getName());
                                        matchingLocation.setName(localizedLocation);
                                        location = UserLocation.fromLocation(
                                                matchingLocation,
                                                new Locale(Globals.getPreferredLanguage()));
                                    }

                                    // Every returned item is passed on, so the location's geocodes
                                    // merge all items, not only the one matched in the DB; the
                                    // only type given is "pointLocation".
                                    onUserLocationResolved(
                                            location.getName(),
                                            location.subTitle,
                                            point,
                                            boundingBox,
                                            Arrays.asList("pointLocation"),
                                            response.body()
                                    );
                                } else {
                                    showInvalidLocationDialog();
                                }
                            }
                        } else {
                            showInvalidLocationDialog();
                        }

                        // Reached on every response path, so the temporary marker never stays on
                        // the map.
                        clearSearch();
                        setNextButtonEnabled();
                        marker.remove();
                    }

                    @Override
                    public void onFailure(@NonNull Call<List<GeocodeResponseItem>> call, @NonNull Throwable t) {
                        Log.d(TAG, "Callback<GeocodeResponse> onFailure: " + t.getMessage());
                        marker.remove();
                        clearSearch();
                        setNextButtonEnabled();
                        showInvalidLocationDialog();
                    }
                });
    }

    /**
     * Implemented by hosts that react to the search keyboard being shown or hidden.
     */
    public interface OnKeyboardShownListener {
        void onKeyboardShown(boolean shown);
    }
}
