/*
 * Handles Firebase Cloud Messaging callbacks: it keeps the device's push token registered with the
 * backend, logs deleted-message and version-mismatch events to analytics, and turns data payloads
 * into notifications or preference uploads. onNewToken clears the registered flag, then, once
 * onboarding is complete, either registers the new token alone or sends it together with the
 * stored old one. The asynchronous callback sets the flag back to true and pushes preferences only
 * on a successful response. onMessageReceived checks the payload version first and may stop there;
 * after that the welcome, alert and send_prefs keys are handled independently, so one message can
 * trigger several of them.
 */
package com.zalvovo.alertable.fcm;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.managers.PrefsInitializer;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.managers.RemotePrefsManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlertableFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = AlertableFirebaseMessagingService.class.getSimpleName();

    /**
     * Set in onCreate and used by onDeletedMessages and the version-mismatch branch, so those
     * callbacks rely on onCreate having run first.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Stays null when the named app lookup throws, because the exception is only recorded.
     */
    private DatabaseReference mDatabase;

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        try{
            // FirebaseApp.getInstance(name) throws if no app with that name was initialized; the
            // catch records this to Crashlytics rather than letting service creation fail.
            this.mDatabase = FirebaseDatabase.getInstance(FirebaseApp.getInstance(getString(R.string.fb_database_app_name))).getReference();
        } catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();

        // Log an event to Firebase analytics.
        Bundle bundle = new Bundle();
        // Tags the event with at most the first 32 characters of the current token.
        addRegIdToBundle(bundle);
        mFirebaseAnalytics.logEvent("FCM_Messages_Deleted", bundle);
    }

    @Override
    public void onNewToken(String refreshToken) {
        super.onNewToken(refreshToken);

        // Get the previously stored registration token.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlertableApp.getInstance());
        String oldToken = prefs.getString("registration_id", null);
        // Cleared before any server call, so the flag reads false until a registration callback
        // succeeds; if onboarding is not complete, nothing is sent and it stays false.
        PrefsManager.getInstance().saveIsRegistered(false);

        Log.d(TAG, "Refreshed token received");

        if (PrefsManager.getInstance().getOnboardingComplete()) {
            // Stored "A" and new "B" sends both tokens as an update; a stored null, or a stored
            // token equal to the new one, falls back to a plain registration.
            if (oldToken != null && !oldToken.equals(refreshToken)) {
                updateRegistrationOnServer(oldToken, refreshToken);
            } else {
                sendRegistrationToServer(refreshToken);
            }
        }
    }

    /**
     * A 150-character token yields its first 32 characters, and a 20-character token is kept
     * whole; a null token adds no key at all.
     */
    public void addRegIdToBundle(Bundle bundle) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            bundle.putString("reg_id", token.substring(0, Math.min(32, token.length())));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // A missing or unparsable version stays 0 and is compared against the minimum like any
        // other value.
        Double payloadVersion = Double.valueOf(0);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Read the payload version, if present
            if (remoteMessage.getData().containsKey("version")) {
                try {
                    // "2.1" parses to 2.1; a null value or non-numeric text throws, which is
                    // swallowed and leaves the version at 0.
                    payloadVersion = Double.parseDouble(remoteMessage.getData().get("version"));
                } catch (Exception ex) {
                    // do nothing
                }
            }

            // Outdated payload on an onboarded app
            if (payloadVersion < Globals.MIN_PAYLOAD_VERSION && PrefsManager.getInstance().getOnboardingComplete()) {
                // Log a notification version mismatch to Firebase analytics.
                Bundle bundle = new Bundle();
                bundle.putString("payload_version", String.valueOf(payloadVersion));
                bundle.putString("msg_id", remoteMessage.getMessageId());
                addRegIdToBundle(bundle);
                mFirebaseAnalytics.logEvent("Notification_Version_Mismatch", bundle);
                Log.d(TAG, "Notification Version Mismatch: expected " + Globals.MIN_PAYLOAD_VERSION + ", received " + payloadVersion);
                // Returning skips every later branch, including the notification-payload log;
                // before onboarding, an outdated payload is not stopped here and goes on to the
                // handlers below.
                return;
            }

            // Welcome Message
            if (remoteMessage.getData().containsKey("welcome_message")) {
                // These branches are not exclusive, so a payload carrying both welcome_message and
                // identifier shows both notifications.
                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");
                NotificationHelper.showWelcomeNotification(getApplicationContext(), title, body);
            }

            // Alert notification
            if (remoteMessage.getData().containsKey("identifier") || remoteMessage.getData().containsKey("incidents")) {
                // Either key is enough to enter this branch; any field absent from the map comes
                // through as null and is passed on unchanged.
                String identifier = remoteMessage.getData().get("identifier");
                String incidents = remoteMessage.getData().get("incidents");
                String intrusive = remoteMessage.getData().get("intrusive");
                String eventName = remoteMessage.getData().get("eventName");
                String eventNameFr = remoteMessage.getData().get("eventName_fr");
                String sent = remoteMessage.getData().get("sent");
                String wireless = remoteMessage.getData().get("wireless");
                String type = remoteMessage.getData().get("type");
                String area = remoteMessage.getData().get("area");
                String areaFr = remoteMessage.getData().get("area_fr");
                String sender = remoteMessage.getData().get("sender");
                String senderFr = remoteMessage.getData().get("sender_fr");
                String event = remoteMessage.getData().get("event");
                String language = remoteMessage.getData().get("language");
                String level = remoteMessage.getData().get("level");
                String matchedGeocode = remoteMessage.getData().get("matched_geocode");
                String feedbackRequested = remoteMessage.getData().get("feedback_request");
                String receiptRequested = remoteMessage.getData().get("receipt_request");

                // Boolean.parseBoolean is true only for "true" in any case; null, "yes" or "1"
                // give false.
                Boolean isDisasterAlert = Boolean.parseBoolean(intrusive);
                Boolean isWirelessNotification = Boolean.parseBoolean(wireless);
                // Either the feedback flag or the receipt flag being true marks the alert as
                // needing an action.
                Boolean isActionRequested = Boolean.parseBoolean(feedbackRequested) || Boolean.parseBoolean(receiptRequested);

                // The body key is preferred and message is the fallback; if both are absent, the
                // description is null.
                String description = remoteMessage.getData().get("body");
                if (description == null) {
                    description = remoteMessage.getData().get("message");
                }

                NotificationHelper.showNotification(getApplicationContext(), identifier, incidents, eventName, eventNameFr, description, isDisasterAlert, sent, isWirelessNotification, type, area, areaFr, sender, senderFr, event, language, level, matchedGeocode, isActionRequested);
            }

            // Server asked for the preferences to be sent
            if (remoteMessage.getData().containsKey("send_prefs")) {
                // The key must be present and its value must parse as true; "send_prefs" set to
                // "false" does nothing.
                Boolean sendPrefs = Boolean.parseBoolean(remoteMessage.getData().get("send_prefs"));
                if (sendPrefs) {
                    // Save preferences to server
                    PrefsInitializer.initializePreferences();
                    RemotePrefsManager.getInstance().saveRemotePreferences();
                }
            }
        }
        else {
            // No data payload: initialize preferences and save them to the server
            PrefsInitializer.initializePreferences();
            // Any message with an empty data map, such as a notification-only one, triggers
            // initialization and an upload.
            RemotePrefsManager.getInstance().saveRemotePreferences();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The notification payload is only logged; none of the branches above read it.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void sendRegistrationToServer(String token) {
        // Null is passed as the old token; the call is enqueued asynchronously, so its outcome is
        // handled only in the callback.
        ApiManager.getInstance().getService().registerDevice(token, null, "gcm").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Initialize the app preferences, and save them to the server
                if (response != null && response.isSuccessful()) {
                    // On a non-successful response nothing runs, so the registered flag stays
                    // false as set in onNewToken.
                    PrefsInitializer.initializePreferences();

                    // Save is registered to true and save remote preferences
                    PrefsManager.getInstance().saveIsRegistered(true);
                    RemotePrefsManager.getInstance().saveRemotePreferences();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Failure keeps the flag false and attaches the request URL to the recorded
                // exception.
                PrefsManager.getInstance().saveIsRegistered(false);
                FirebaseCrashlytics.getInstance().setCustomKey("FailingURLStringKey", call.request().url().toString());
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });
    }

    private void updateRegistrationOnServer(String oldToken, String newToken) {
        // Sends the new token together with the replaced one, so the server can link the two.
        ApiManager.getInstance().getService().registerDevice(newToken, oldToken, "gcm").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Keep the old token, drop the stored registration id,
                // then initialize the app preferences and save them to the server
                if (response != null && response.isSuccessful()) {
                    // After success the old token is kept under old_reg_id and registration_id is
                    // removed, so a later onNewToken finds no stored token, unless the key has
                    // been written again, and takes the plain registration path.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlertableApp.getInstance());
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("old_reg_id", oldToken);
                        editor.remove("registration_id");
                        editor.apply();
                    }

                    PrefsInitializer.initializePreferences();

                    PrefsManager.getInstance().saveIsRegistered(true);
                    RemotePrefsManager.getInstance().saveRemotePreferences();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Same failure handling as a plain registration: the flag stays false and the URL
                // is recorded with the exception.
                PrefsManager.getInstance().saveIsRegistered(false);
                FirebaseCrashlytics.getInstance().setCustomKey("FailingURLStringKey", call.request().url().toString());
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });
    }
}
