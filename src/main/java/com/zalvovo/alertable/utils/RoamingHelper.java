package com.zalvovo.alertable.utils;

import android.content.Context;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.fcm.NotificationHelper;
import com.zalvovo.alertable.managers.PrefsManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The home region is Globals.locationPrefix(), or else the provinces and territories (first two
 * digits) of the user's saved geocodes. The user roams when follow-me is on and the tracked
 * location's geocodes all lie outside it.
 */
public class RoamingHelper {

    private static Set<String> homeProvinces() {
        Set<String> provinces = new HashSet<>();
        if (Globals.locationPrefix() != null) {
            provinces.add(Globals.locationPrefix());
        } else {
            for (Integer geocode : PrefsManager.getInstance().getGeocodes()) {
                provinces.add(String.valueOf(geocode).substring(0, 2));
            }
        }
        return provinces;
    }

    public static boolean userIsRoaming() {
        PrefsManager prefs = PrefsManager.getInstance();
        List<Integer> locationGeocodes = prefs.getLocationGeocodes();
        if (!prefs.getFollowMe() || locationGeocodes.isEmpty()) return false;
        Set<String> home = homeProvinces();
        if (home.isEmpty()) return false;
        for (Integer geocode : locationGeocodes) {
            if (home.contains(String.valueOf(geocode).substring(0, 2))) return false;
        }
        return true;
    }

    /**
     * True when the alert's area lies in the home region (AlertsManager.geocodeMatches), or when
     * there is no home region.
     */
    public static boolean inHomeProvince(AlertsResponse.Alert alert) {
        Set<String> home = homeProvinces();
        if (home.isEmpty()) return true;
        for (String province : home) {
            if (AlertableApp.getAlertsManager().geocodeMatches(alert, province)) return true;
        }
        return false;
    }

    /**
     * Shows the roaming notification once when roaming starts and removes it when the user is back
     * home.
     */
    public static void updateRoamingStatus() {
        PrefsManager prefs = PrefsManager.getInstance();
        if (userIsRoaming()) {
            if (!prefs.getRoamingNotificationShown()) {
                Context context = AlertableApp.getInstance();
                NotificationHelper.showRoamingNotification(context,
                        context.getString(R.string.roaming_notification_title),
                        context.getString(R.string.roaming_notification_message));
                prefs.saveRoamingNotificationShown(true);
            }
        } else if (prefs.getRoamingNotificationShown()) {
            NotificationHelper.dismissRoamingNotification();
            prefs.saveRoamingNotificationShown(false);
        }
    }
}
