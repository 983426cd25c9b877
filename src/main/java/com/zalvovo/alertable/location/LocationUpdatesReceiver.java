/*
 * Turns each location broadcast into a one-element list for LocationResultHelper to save.
 */
package com.zalvovo.alertable.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;

/**
 * Receives the location updates requested by LocationRequestHelper and hands them to
 * LocationResultHelper.
 */
public class LocationUpdatesReceiver extends BroadcastReceiver {

    static final String ACTION_PROCESS_UPDATES = "com.zalvovo.alertable.location.ACTION_PROCESS_UPDATES";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (!ACTION_PROCESS_UPDATES.equals(intent.getAction())) {
            return;
        }
        // This is the extra key LocationManager uses for a new fix in pending-intent broadcasts.
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        // Broadcasts that carry no location extra are dropped here.
        if (location != null) {
            new LocationResultHelper(context, Collections.singletonList(location)).saveResults();
        }
    }
}
