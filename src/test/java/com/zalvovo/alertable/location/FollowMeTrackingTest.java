/*
 * Simulates device moves with follow-me on and checks what the app sends afterward. setUp seeds
 * one saved location, turns on onboarding and follow-me, stores a last saved position and grants
 * fine and background location permission. The test starts updates through LocationRequestHelper
 * and feeds locations through the shadow LocationManager. A small first move must produce no
 * request. A far move must post its coordinates, save a new geocode, raise a notification and
 * fetch the alert feed.
 */
package com.zalvovo.alertable.location;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.stubserver.AlertServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static com.zalvovo.alertable.fragments.LocationScreens.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Follow-me updates reach the server only after a move of 500 m or more. */
@RunWith(RobolectricTestRunner.class)
public class FollowMeTrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AlertServer server;

    @Before
    public void setUp() {
        server = startServer();
        PrefsManager prefs = PrefsManager.getInstance();
        prefs.setUserLocations(Collections.singletonList(new UserLocation("Ottawa", Arrays.asList("3506008"))));
        prefs.saveOnboardingComplete(true);
        prefs.saveFollowMe(true);
        // Stored as floats; the moves below are measured against this point.
        prefs.saveLastSavedLocationLatitude(45.42f);
        prefs.saveLastSavedLocationLongitude(-75.69f);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Both timestamps are set to now, so the fix is no older than the moment it is delivered.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Ten minutes of looper time lets delayed or repeating main-thread work triggered by the
        // update run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
    }

    @Test
    public void farMoveIsSentGeocodesSavedRoamingShownAndAlertsFetched() throws Exception {
        new LocationRequestHelper(app).requestLocationUpdates();
        // 0.0036 degrees of latitude is about 400 m (one degree is roughly 111 km), which is below
        // the 500 m threshold.
        moveTo(45.4236, -75.69);
        // The real sleep gives background threads time to send, so the absence check below is
        // meaningful.
        Thread.sleep(300);
        assertFalse(received(server, "/location/", ""));

        moveTo(51.05, -114.07);
        // The request body must carry the new coordinates as JSON strings.
        waitFor(() -> received(server, "/location/", "\"latitude\":\"51.05\",\"longitude\":\"-114.07\""));
        waitFor(() -> PrefsManager.getInstance().getLocationGeocodes().contains(4806016));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects a notification under id 888 after the far move.
        assertNotNull(shadowOf(nm).getNotification(888));
        // An empty bodyPart matches any request whose path ends with feed.json.
        waitFor(() -> received(server, "feed.json", ""));
    }
}
