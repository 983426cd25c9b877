package com.zalvovo.alertable.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Starts and stops follow-me location updates through the platform LocationManager. Updates are
 * broadcast to LocationUpdatesReceiver, so they keep arriving with no activity open. Callers check
 * the location permissions first.
 */
public class LocationRequestHelper {

    private static final long UPDATE_INTERVAL_MILLIS = 5 * 60 * 1000;
    private static final float UPDATE_MIN_DISTANCE_METERS = 100;
    private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};

    private final Context mContext;

    public LocationRequestHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    @SuppressLint("MissingPermission")
    public void requestLocationUpdates() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MILLIS, UPDATE_MIN_DISTANCE_METERS, getPendingIntent());
            }
        }
    }

    public void removeLocationUpdates() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(getPendingIntent());
    }

    /**
     * Hands the newest last-known fix of any provider to LocationResultHelper.saveCurrentLocation.
     * Like a fused last-location request, the result arrives after the caller returns (Settings
     * saves follow-me on only after calling this).
     */
    public static void getLastLocationNow(Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                Location newest = null;
                for (String provider : locationManager.getProviders(true)) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                }
                if (newest != null) {
                    LocationResultHelper.saveCurrentLocation(newest.getLatitude(), newest.getLongitude());
                }
            }
        });
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(mContext, LocationUpdatesReceiver.class);
        intent.setAction(LocationUpdatesReceiver.ACTION_PROCESS_UPDATES);
        // The system adds the location to the intent, so it must stay mutable on Android 12+.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(mContext, 0, intent, flags);
    }
}
