/*
 * Drives the location settings screen under Robolectric the way a user would, and reads back what
 * the stub alert server received. Tests call startServer in setup, which resets the PrefsManager
 * singleton and points the app at a fresh server. They then open an activity, find its
 * LocationsFragment, type into the search box and choose a suggestion. Because that work finishes
 * asynchronously, waitFor advances the main looper and real time until a condition holds, and map
 * relies on it too. received scans the server's recorded requests to confirm what was sent.
 */
package com.zalvovo.alertable.fragments;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.adapters.LocationPredictionsAdapter;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.stubserver.AlertServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the location-screen tests do as a user: search, choose, read the list and the map. */
public final class LocationScreens {

    public static AlertServer startServer() {
        // Clearing the cached singleton makes the next getInstance build a new PrefsManager, so
        // preferences from an earlier test don't carry over.
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        AlertServer server = AlertServer.start(0, new File("stubs/server/data"));
        // Set after the server starts because url() is only known then; code that reads this
        // property gets the stub's address.
        System.setProperty("alertable.server", server.url());
        return server;
    }

    public static void waitFor(BooleanSupplier condition) {
        // Runs up to 250 rounds, each advancing the looper clock 20 ms and sleeping 20 ms of real
        // time, so the condition gets about five seconds of both before the test fails.
        for (int i = 0; i < 250; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                // The real sleep gives background threads time to progress, since idling the
                // looper only runs main-thread work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    public static LocationsFragment fragment(FragmentActivity activity) {
        // Returns the first LocationsFragment held directly by the activity's support fragment
        // manager; child fragments are not searched.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocationsFragment) return (LocationsFragment) f;
        }
        throw new AssertionError("no LocationsFragment");
    }

    /** Focuses the search box, types text and returns the suggestion list. */
    public static ListView search(LocationsFragment fragment, String text) {
        SearchView searchView = fragment.requireView().findViewById(R.id.location_search);
        searchView.requestFocus();
        // Passing false for submit fires only the query-text change, not a submission; idling the
        // looper then runs whatever the listener posted.
        searchView.setQuery(text, false);
        shadowOf(getMainLooper()).idle();
        return fragment.requireView().findViewById(R.id.location_list);
    }

    public static List<String> suggestions(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item must be a LocationPrediction or the cast throws; each one becomes
            // text such as "Bytown / ON, Canada".
            LocationPredictionsAdapter.LocationPrediction p = (LocationPredictionsAdapter.LocationPrediction) adapter.getItem(i);
            texts.add(p.getPrimaryText() + " / " + p.getSecondaryText());
        }
        return texts;
    }

    public static void choose(ListView list, int position) {
        // A fresh row view is built and clicked directly, so only a click listener set inside
        // getView responds; the ListView's item-click listener is not called.
        list.getAdapter().getView(position, null, list).performClick();
    }

    /** Row views of the saved-locations list, laid out. */
    public static RecyclerView.ViewHolder row(LocationsFragment fragment, int position) {
        RecyclerView recycler = fragment.requireView().findViewById(R.id.added_list);
        // Measuring at an exact 720 px width with unbounded height, then laying out, creates the
        // view holders; without layout, findViewHolderForAdapterPosition finds none.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        recycler.layout(0, 0, 720, recycler.getMeasuredHeight());
        return recycler.findViewHolderForAdapterPosition(position);
    }

    public static int rowCount(LocationsFragment fragment) {
        RecyclerView recycler = fragment.requireView().findViewById(R.id.added_list);
        return recycler.getAdapter().getItemCount();
    }

    public static GoogleMap map(LocationsFragment fragment) {
        SupportMapFragment mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        // The callback writes into a one-element array because a lambda can only capture
        // effectively final locals; waitFor then polls until the callback has run.
        mapFragment.getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    public static boolean received(AlertServer server, String pathEnd, String bodyPart) {
        for (AlertServer.Request r : server.requests()) {
            // Body and query string are joined so one check covers either; an empty bodyPart
            // matches any request whose path ends with pathEnd.
            if (r.path.endsWith(pathEnd) && (r.body + r.query).contains(bodyPart)) return true;
        }
        return false;
    }
}
