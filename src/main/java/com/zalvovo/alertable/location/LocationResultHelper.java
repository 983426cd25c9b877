/*
 * Turns a batch of device locations into a locally stored position, an optional upload to the
 * app's API, and an on-screen notification. The constructor registers the notification channel on
 * API 26 and higher. saveResults passes the first location to saveCurrentLocation, which records
 * it in PrefsManager and uploads it only when it lies 500 meters or more from the last position
 * the server accepted, and only if follow-me is on. A successful upload stores the returned
 * geocodes and that position, then refreshes roaming status and alerts. showNotification
 * summarizes the whole list in a notification that opens MainActivity.
 */
package com.zalvovo.alertable.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;

import androidx.core.app.TaskStackBuilder;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.activities.MainActivity;
import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.api.model.LocationRequest;
import com.zalvovo.alertable.api.model.LocationResponse;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.utils.RoamingHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Class to process location results.
 */
public class LocationResultHelper {

    /**
     * Channel id shared by the constructor, which registers it, and by showNotification, which
     * posts to it on API 26 and higher.
     */
    private static final String PRIMARY_CHANNEL = "default";

    /**
     * Threshold in meters: a fix closer than this to the last server-saved position is stored
     * locally but not uploaded.
     */
    private static final float MIN_DISTANCE_CHANGE_METERS = 500;

    private Context mContext;

    private NotificationManager mNotificationManager;

    /**
     * Batch this helper reports on; saveResults reads only index 0, while the notification text
     * lists every entry.
     */
    private List<Location> mLocations;

    /**
     * Creates a LocationResultHelper.
     */
    LocationResultHelper(Context context, List<Location> locations) {
        mContext = context;
        mLocations = locations;

        // Create channels for notifications on Oreo (API 26) or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel for the notification
            NotificationChannel mChannel =
                    new NotificationChannel(PRIMARY_CHANNEL, "Default channel", NotificationManager.IMPORTANCE_DEFAULT);

            // Set the Notification Channel color
            mChannel.setLightColor(Color.GREEN);
            // Keeps the notification's details hidden on a secure lock screen.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // Set the Notification Channel for the Notification Manager.
            getNotificationManager().createNotificationChannel(mChannel);
        }
    }


    /**
     * Returns the title for reporting about a list of {@link Location} objects.
     */
    private String getLocationResultTitle() {

        // The size picks the plural form and is also substituted into it, e.g. three locations use
        // the form for 3; the current date-time follows after a colon.
        String numLocationsReported = mContext.getResources().getQuantityString(
                R.plurals.num_locations_reported, mLocations.size(), mLocations.size());

        return numLocationsReported + ": " + DateFormat.getDateTimeInstance().format(new Date());
    }

    /**
     * Returns the text for a list of {@link Location} objects.
     */
    private String getLocationResultText() {
        // An empty batch yields the unknown-location string instead of an empty body.
        if (mLocations.isEmpty()) {
            return mContext.getString(R.string.unknown_location);
        }
        StringBuilder sb = new StringBuilder();
        // Each location becomes "(lat, lng)" plus a newline, so two fixes give two lines.
        for (Location location : mLocations) {
            sb.append("(");
            sb.append(location.getLatitude());
            sb.append(", ");
            sb.append(location.getLongitude());
            sb.append(")");
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Saves the first location result as the current location.
     */
    void saveResults() {
        // Requires a non-empty list; an empty one throws IndexOutOfBoundsException here.
        saveCurrentLocation(mLocations.get(0).getLatitude(), mLocations.get(0).getLongitude());
    }

    public static void saveCurrentLocation(Double latitude, Double longitude) {
        PrefsManager.getInstance().saveLastRecordedLocationLatitude(latitude.floatValue());
        PrefsManager.getInstance().saveLastRecordedLocationLongitude(longitude.floatValue());

        // These are the coordinates the server last accepted, not the recorded pair just written;
        // they advance only in the successful upload callback.
        Float lastLat = PrefsManager.getInstance().getLastSavedLocationLatitude();
        Float lastLng = PrefsManager.getInstance().getLastSavedLocationLongitude();

        float[] results = new float[1];
        // The distance in meters lands in results[0]; e.g. fixes 0.01 degrees of latitude apart
        // are about 1100 m apart, not under 500, so the fix is uploaded.
        Location.distanceBetween(lastLat, lastLng, latitude, longitude, results);
        float distanceInMeters = results[0];
        boolean isWithinMeters = distanceInMeters < MIN_DISTANCE_CHANGE_METERS;
        if (!isWithinMeters) {
            saveLocationToServer(latitude, longitude);
        }
    }

    /**
     * Resends the last recorded position with no distance check, widening the stored floats back
     * to double.
     */
    public static void saveLastLocation() {
        Float lastLat = PrefsManager.getInstance().getLastRecordedLocationLatitude();
        Float lastLng = PrefsManager.getInstance().getLastRecordedLocationLongitude();
        saveLocationToServer((double)lastLat, (double)lastLng);
    }

    private static void saveLocationToServer(final Double resultLat, final Double resultLng) {
        Boolean followMe = PrefsManager.getInstance().getFollowMe();
        // With follow-me off, nothing is sent and none of the saved position, geocodes or alerts
        // change.
        if (!followMe) {
            // Don't send location to server
            return;
        }
        // The request carries the Firebase instance token and both coordinates as decimal strings.
        LocationRequest request = new LocationRequest(FirebaseInstanceId.getInstance().getToken(),
                Double.toString(resultLat), Double.toString(resultLng), false);
        Call<LocationResponse> call = ApiManager.getInstance().getService().saveLocation(request);
        // enqueue is asynchronous, so the caller returns before any of the preference updates
        // below happen.
        call.enqueue(new Callback<LocationResponse>() {
            @Override
            public void onResponse(Call<LocationResponse> call, Response<LocationResponse> response) {
                // Only a body with non-null data and geocodes counts as success; anything else
                // leaves stored state untouched, so later fixes are still measured from the old
                // saved position.
                if (response.body() != null && response.body().data != null && response.body().data.geocodes != null) {
                    List<String> geocodes = new ArrayList<>();
                    for (String geocode : response.body().data.geocodes) {
                        // Codes of two characters or fewer are dropped, e.g. "CA" is skipped while
                        // "CA-ON" is kept.
                        if (geocode.length() > 2) {
                            geocodes.add(geocode);
                        }
                    }
                    PrefsManager.getInstance().saveLocationGeocodes(geocodes);
                    // Moves the 500-meter reference point to this fix.
                    PrefsManager.getInstance().saveLastSavedLocationLatitude(resultLat.floatValue());
                    PrefsManager.getInstance().saveLastSavedLocationLongitude(resultLng.floatValue());
                    // Runs after the new geocodes and saved position are stored.
                    RoamingHelper.updateRoamingStatus();
                    AlertableApp.getAlertsManager().fetchAlerts();
                }
            }

            @Override
            public void onFailure(Call<LocationResponse> call, Throwable t) {
                // The failing URL is attached as a custom key before the exception is recorded so
                // the report carries it.
                FirebaseCrashlytics.getInstance().setCustomKey("FailingURLStringKey", call.request().url().toString());
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });
    }

    /**
     * Get the notification manager, creating it on first use.
     *
     * @return The system service NotificationManager
     */
    private NotificationManager getNotificationManager() {
        // Resolved once and cached; on API 26 and higher the constructor is the first caller.
        if (mNotificationManager == null) {
            mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    /**
     * Displays a notification with the location results.
     */
    void showNotification() {
        Intent notificationIntent = new Intent(mContext, MainActivity.class);

        // Construct a task stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

        // Add the main Activity to the task stack as the parent.
        stackBuilder.addParentStack(MainActivity.class);

        // Push the content Intent onto the stack.
        stackBuilder.addNextIntent(notificationIntent);

        // Get a PendingIntent containing the entire back stack.
        PendingIntent notificationPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Title and text are built from mLocations at the moment the notification is shown.
        Notification.Builder notificationBuilder = new Notification.Builder(mContext)
                .setContentTitle(getLocationResultTitle())
                .setContentText(getLocationResultText())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(notificationPendingIntent);

        // Set the Channel ID for Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(PRIMARY_CHANNEL); // Channel ID
        }

        // The fixed id 0 means each call replaces the previous location notification instead of
        // adding another.
        getNotificationManager().notify(0, notificationBuilder.build());
    }
}
