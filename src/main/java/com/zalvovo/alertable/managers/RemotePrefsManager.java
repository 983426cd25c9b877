package com.zalvovo.alertable.managers;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.api.model.DeviceAreasBody;
import com.zalvovo.alertable.api.model.LocationRequest;
import com.zalvovo.alertable.api.model.LocationResponse;
import com.zalvovo.alertable.api.model.PrefRequest;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.events.RemotePrefsEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Singleton that pushes registration, preferences, device areas and follow-me clearing to the
 * server. Outcomes of registration and preference saves are posted as RemotePrefsEvent on the
 * default EventBus.
 */
public class RemotePrefsManager {
    private static RemotePrefsManager instance = null;

    /** Singleton instance getter */
    public static RemotePrefsManager getInstance() {
        // Created lazily on the first call.
        if(instance == null) {
            instance = new RemotePrefsManager();
        }

        return instance;
    }

    /** Method to take the fcm reg id and app settings and send them to the server.
     *
     *  If not registered, we need to register before we can send the preferences.
     *
     *  If registered, we send the preferences right away.
     */
    public void saveRemotePreferences() {
        saveRemotePreferences(false);
    }
    public void saveRemotePreferences(final boolean shouldSendWelcomeNotification) {
        // Returning here posts no RemotePrefsEvent, so anything waiting for one hears nothing.
        if(!PrefsManager.getInstance().getOnboardingComplete()) {  // Prevent loading before onboarding is complete
            return;
        }

        // The token is read once, so registration and the preference upload carry the same regid.
        final String token = FirebaseInstanceId.getInstance().getToken();

        if(PrefsManager.getInstance().getIsRegistered()) {
            sendPreferences(token, shouldSendWelcomeNotification);

        } else {
            // Preferences are only sent from the success callback, so the server has the regid
            // before any preferences arrive for it.
            Call<ResponseBody> call = ApiManager.getInstance().getService().registerDevice(token, null, "fcm");

            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A non-successful response leaves the registered flag as it was and posts a
                    // failed event. The next save tries to register again.
                    if (response == null || !response.isSuccessful()) {
                        EventBus.getDefault().post(new RemotePrefsEvent(false));
                        return;
                    }
                    // Saved before sending so later saves skip registration.
                    PrefsManager.getInstance().saveIsRegistered(true);
                    sendPreferences(token, shouldSendWelcomeNotification);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A network failure clears the flag, so the next save registers again, and
                    // listeners get a failed event.
                    PrefsManager.getInstance().saveIsRegistered(false);
                    EventBus.getDefault().post(new RemotePrefsEvent(false));
                    FirebaseCrashlytics.getInstance().setCustomKey("FailingURLStringKey", call.request().url().toString());
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            });
        }
    }

    /** Private helper method for saveRemotePreferences to parse the current prefs and send them
     *  to the server.
     *
     *  - gathers the list of subscribed geocodes and the filter map built from the filter preferences
     *
     *  - sends an update to the api with all registration parameters, followed by the user's areas
     */
    private void sendPreferences(String regid, final boolean shouldSendWelcomeNotification) {
        // Checked again because this also runs later, from the registration callback.
        if(!PrefsManager.getInstance().getOnboardingComplete()) {  // Prevent loading before onboarding is complete
            return;
        }

        List<Integer> subscribedGeocodes = PrefsManager.getInstance().getGeocodes();
        // The server gets null rather than an empty list when nothing is subscribed.
        if(subscribedGeocodes.isEmpty()) {
            subscribedGeocodes = null; // Send null when there are no geocodes
        }

        PrefRequest requestBody = new PrefRequest();
        // Any language other than "fr", in any case, is sent as "en".
        requestBody.language = Globals.getPreferredLanguage().equalsIgnoreCase("fr") ? "fr" : "en";
        requestBody.badge = 0; // Reset the badge number

        requestBody.regid = regid;
        requestBody.geocodes = subscribedGeocodes;
        // Boolean preferences go out as 1 or 0, except priority_id, which is "on" or an empty
        // string.
        requestBody.advisories = PrefsManager.getInstance().getAdvisoriesPreference() ? 1 : 0;
        requestBody.filter = getFilterParams();

        requestBody.priority_id = PrefsManager.getInstance().getPrioritySound() ? "on" : "";
        requestBody.advisory_sound = PrefsManager.getInstance().getAdvisorySoundPreference() ? 1 : 0;

        requestBody.background = PrefsManager.getInstance().getBackgroundDataEnabled() ? 1 : 0;
        requestBody.notifications = PrefsManager.getInstance().getNotificationsEnabled() ? 1 : 0;

        // The preference save, the device-area post and any follow-me clear are all enqueued
        // without waiting on each other, so they can complete in any order.
        ApiManager.getInstance().getService().savePrefs(requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // The event reflects the HTTP status. The welcome notification is still sent after
                // an error status, but not after a network failure.
                EventBus.getDefault().post(new RemotePrefsEvent(response.isSuccessful()));
                if(shouldSendWelcomeNotification) {
                    sendWelcomeNotification();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                EventBus.getDefault().post(new RemotePrefsEvent(false));
                FirebaseCrashlytics.getInstance().setCustomKey("FailingURLStringKey", call.request().url().toString());
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });

        // Send the user's location areas upstream
        List<UserLocation> userLocations = PrefsManager.getInstance().getUserLocations(new Locale(Globals.getPreferredLanguage()));
        // Names come from the preferred language's locale. An empty location list still posts an
        // empty areas list.
        DeviceAreasBody deviceAreasBody = new DeviceAreasBody();
        deviceAreasBody.areas = new ArrayList<>();
        for(UserLocation location : userLocations) {
            DeviceAreasBody.Item deviceAreaItem = new DeviceAreasBody.Item();
            deviceAreaItem.center = location.getCenter();
            deviceAreaItem.geocodes = new ArrayList<>(location.getGeocodes());
            deviceAreaItem.name = location.getName();
            deviceAreaItem.polygon = location.getPolygons();
            deviceAreasBody.areas.add(deviceAreaItem);
        }
        // Success is ignored. Failures are only recorded and are not retried.
        ApiManager.getInstance().getService().postDeviceAreas(regid, deviceAreasBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                FirebaseCrashlytics.getInstance().setCustomKey("FailingURLStringKey", call.request().url().toString());
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });

        // Retries a clear that failed earlier. The flag is set true only by the failure callback
        // in clearRemoteFollowMeLocation.
        if(PrefsManager.getInstance().isPendingClearFollowMeLocation()) {
            clearRemoteFollowMeLocation();
        }
    }

    private void sendWelcomeNotification() {
        // Reads the token afresh instead of reusing the regid. Both outcomes are ignored.
        final String token = FirebaseInstanceId.getInstance().getToken();
        ApiManager.getInstance().getService().sendWelcomeNotification(token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Doesn't matter
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Doesn't matter
            }
        });
    }

    /** Method to build the filter preferences into the map of blocked codes we send to remote
     *
     *  Iterates through the category preferences, and if a category is blocked, adds its codes
     *  (or all the codes of its types when the category has none) to the map. Otherwise, iterates
     *  through the types for that category and adds only those which are blocked.
     */
    protected Map<String, Integer> getFilterParams() {
        // Values are always 1. Only the presence of a key marks a code as blocked, so a code
        // shared by several categories or types appears once.
        Map<String, Integer> filterMap = new HashMap<>();

        PrefsManager prefs = PrefsManager.getInstance();
        // Every category code must have entries in filterCategories and filterTypes. A missing key
        // throws NullPointerException.
        for(FilterPreference categoryPref : prefs.getFilterCategoryPreferences()) {
            // If the category is off just add all the category codes and we're done
            if(!categoryPref.enabled) {
                // If the category has its own codes, just add those
                if(PrefsManager.filterCategories.get(categoryPref.code).length > 0) {
                    for(String categoryCode : Arrays.asList(PrefsManager.filterCategories.get(categoryPref.code))) {
                        filterMap.put(categoryCode, 1);
                    }
                    continue;
                }

                // Add all the sub-type category codes since the category is off
                for(String[] typeCategoryCodes : PrefsManager.filterTypes.get(categoryPref.code).values()) {
                    // Used only when the disabled category has no codes of its own.
                    for(String category : Arrays.asList(typeCategoryCodes)) {
                        filterMap.put(category, 1);
                    }
                }

            // If the category is on, we have to check the types
            } else {
                for(FilterPreference typePref : prefs.getFilterTypePreferences(categoryPref.code)) {
                    if(!typePref.enabled) {
                        // Inside an enabled category, only the codes of disabled types are added.
                        for(String category : Arrays.asList(PrefsManager.filterTypes.get(categoryPref.code).get(typePref.code))) {
                            filterMap.put(category, 1);
                        }
                    }
                }
            }
        }

        return filterMap;
    }

    /** Send a request to clear the device's follow-me location remotely */
    public void clearRemoteFollowMeLocation() {
        // Empty strings and false make this the clearing request.
        ApiManager.getInstance().getService().saveLocation(new LocationRequest(FirebaseInstanceId.getInstance().getToken(), "", "", false)).enqueue(new Callback<LocationResponse>() {
            @Override
            public void onResponse(Call<LocationResponse> call, Response<LocationResponse> response) {
                // Any response, including an error status, clears the pending flag. Only a network
                // failure keeps it set for the next sendPreferences.
                PrefsManager.getInstance().savePendingClearFollowMeLocation(false);
            }

            @Override
            public void onFailure(Call<LocationResponse> call, Throwable t) {
                PrefsManager.getInstance().savePendingClearFollowMeLocation(true);

                FirebaseCrashlytics.getInstance().setCustomKey("FailingURLStringKey", call.request().url().toString());
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });
    }
}
