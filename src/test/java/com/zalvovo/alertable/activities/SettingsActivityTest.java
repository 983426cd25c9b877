/*
 * Exercises the settings screen under Robolectric. It covers the follow-me switch through its
 * location permission steps, the priority-sound switch through notification and do-not-disturb
 * access, the advisory options with the requests they send to the stub server, and the FAQ row
 * falling back to a missing-alert e-mail. setUp gives every test the same preferences: one Ottawa
 * location with geocode 3506008, onboarding complete and all filters enabled. Helpers stand in for
 * the system: answerPermissionRequest delivers a permission result the way the platform does, and
 * roundTrip leaves for another screen and comes back. click and dialogText drain the main looper
 * and read the newest dialog.
 */
package com.zalvovo.alertable.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.stubserver.AlertServer;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.zalvovo.alertable.fragments.LocationScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and the missing-alert e-mail. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AlertServer server;
    private PrefsManager prefs;

    @Before
    public void setUp() {
        server = startServer();
        prefs = PrefsManager.getInstance();
        // The single Ottawa location makes the locations label read "1 location" and puts geocode
        // 3506008 into the pref and device-area requests checked below.
        prefs.setUserLocations(Collections.singletonList(new UserLocation("Ottawa", Arrays.asList("3506008"))));
        prefs.saveOnboardingComplete(true);
        enableAllFilters(prefs);
    }

    /** PrefsInitializer ran at app start, before this test's PrefsManager existed. */
    static void enableAllFilters(PrefsManager prefs) {
        // Both lists are read, switched on item by item and saved back, so the expected
        // "filter":{} body rests on every type and category being enabled.
        List<FilterPreference> types = prefs.getAllFilterTypePreferences();
        for (FilterPreference type : types) type.enabled = true;
        prefs.saveFilterTypePreferences(types);
        List<FilterPreference> categories = prefs.getFilterCategoryPreferences();
        for (FilterPreference category : categories) category.enabled = true;
        prefs.saveFilterCategoryPreferences(categories);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SettingsActivity open() {
        return start().get();
    }

    /**
     * Unlike open, this keeps the controller, so tests can pause, stop, restart and resume the
     * activity around permission answers and trips to other screens.
     */
    private static ActivityController<SettingsActivity> start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    /** The system's permission screen answers the last request: paused, the result, resumed. */
    private void answerPermissionRequest(ActivityController<SettingsActivity> controller, int result) {
        // The answer uses the last request's permissions and request code, so it reaches the
        // handler that asked. Pausing before and resuming after mirror the activity being covered
        // by the system's permission screen.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        controller.pause();
        // Only a grant changes the app's permissions, so later permission checks by the activity
        // agree with the result it was given.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(request.requestedPermissions);
        // The results array holds one entry, so this answer fits a request for a single
        // permission, such as the foreground or background location request here.
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The platform uses this internal "who" key to route the result into
        // onRequestPermissionsResult instead of onActivityResult.
        shadowOf(controller.get()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        controller.resume();
        // Draining the main looper runs any work the result handler posted, such as showing a
        // dialog, before the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    /** To the screen the activity started and back: a result if one was asked for, then a restart. */
    private static Intent roundTrip(ActivityController<SettingsActivity> controller, Runnable meanwhile) {
        // Robolectric records a plain startActivity with a negative request code, so only a start
        // that asked for a result gets a canceled answer.
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        if (started.requestCode >= 0) shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        controller.pause().stop();
        // The change runs while the activity is stopped, so onRestart and onResume see it as if it
        // had been made in the other screen, for example do-not-disturb access granted in the
        // system settings.
        meanwhile.run();
        controller.restart().resume();
        shadowOf(getMainLooper()).idle();
        return started.intent;
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String dialogText() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).toString();
    }

    /**
     * Walks the view tree depth first and collects the text of every TextView, buttons included,
     * so a dialog's title and message both appear in the list that dialogText turns into a string.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void followMeThroughThePermissionStepsSendsLocationAndOffClearsIt() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled and given a last known fix at 45.42, -75.69, so
        // follow-me has a position to send as soon as it turns on.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(45.42);
        here.setLongitude(-75.69);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        ActivityController<SettingsActivity> controller = start();
        SettingsActivity activity = controller.get();

        click(activity.followMeSwitch);
        // The first request is for foreground location. Granting it leaves the switch on and
        // brings up the explanation dialog for background access.
        answerPermissionRequest(controller, PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.followMeSwitch.isChecked());
        // The positive button on the explanation dialog leads to the background-location request
        // that is checked next.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissionRequest(controller, PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.followMeSwitch.isChecked());
        assertTrue(prefs.getFollowMe());
        // Follow-me registers location updates through a pending intent, and turning it off is
        // expected to remove them.
        assertFalse(shadowOf(lm).getLocationUpdatePendingIntents().isEmpty());
        waitFor(() -> received(server, "/location/", "\"latitude\":\"45.42\"") && prefs.getLocationGeocodes().contains(3506008));
        // The pref request must carry a regid. Also, no location with an empty latitude has been
        // sent yet, because that empty value is what turning off sends, as awaited at the end.
        assertTrue(received(server, "/pref/", "regid") && !received(server, "/location/", "\"latitude\":\"\""));
        assertEquals(app.getString(R.string.settings_follow_me_instructions_on), activity.followMeInstructionsView.getText().toString());

        click(activity.followMeSwitch);
        assertFalse(prefs.getFollowMe());
        assertTrue(shadowOf(lm).getLocationUpdatePendingIntents().isEmpty());
        waitFor(() -> received(server, "/location/", "\"latitude\":\"\""));
    }

    @Test
    public void followMeDeniedTurnsOffAndTheTripToItsSettingsLeavesPrioritySound() {
        // Do-not-disturb access is granted from the start, so the check after the trip to the app
        // details settings concerns the priority switch alone and not missing access.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        ActivityController<SettingsActivity> controller = start();
        SettingsActivity activity = controller.get();
        click(activity.followMeSwitch);
        // The request code shows that the switch asked for the foreground location permission
        // first.
        assertEquals(SettingsActivity.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissionRequest(controller, PackageManager.PERMISSION_DENIED);
        assertTrue(dialogText().contains(app.getString(R.string.enable_location_access_prompt_title)));
        assertFalse(activity.followMeSwitch.isChecked());
        assertFalse(prefs.getFollowMe());

        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        // The prompt's positive button opens the app details settings. The round trip changes
        // nothing while the activity is away.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, roundTrip(controller, () -> { }).getAction());
        assertFalse(prefs.getPrioritySound());
        assertFalse(activity.prioritySwitch.isChecked());
    }

    @Test
    public void followMeRationaleThenBackgroundRequestAndCancel() {
        // With a rationale required, the switch shows an explanation first. Cancelling that dialog
        // leaves the switch off without any request being made.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        ActivityController<SettingsActivity> controller = start();
        SettingsActivity activity = controller.get();
        click(activity.followMeSwitch);
        assertTrue(dialogText().contains(app.getString(R.string.title_location_permission)));
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.followMeSwitch.isChecked());

        // With fine location already granted, the switch goes straight to the background
        // explanation. Denying the background request turns the switch off and keeps follow-me
        // false.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(activity.followMeSwitch);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(SettingsActivity.MY_PERMISSIONS_BACKGROUND_REQUEST_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissionRequest(controller, PackageManager.PERMISSION_DENIED);
        assertFalse(activity.followMeSwitch.isChecked());
        assertFalse(prefs.getFollowMe());
    }

    @Test
    public void prioritySoundPromptsWhileBlockedAndSavesWhenAllowed() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While notifications are blocked, the switch stays off and the user is prompted to enable
        // notifications first.
        shadowOf(nm).setNotificationsEnabled(false);
        SettingsActivity activity = open();
        click(activity.prioritySwitch);
        assertFalse(activity.prioritySwitch.isChecked());
        assertTrue(dialogText().contains(app.getString(R.string.enable_notifications_for_override_prompt_title)));

        shadowOf(nm).setNotificationsEnabled(true);
        // A fresh activity is built with notifications now enabled. The switch then asks for
        // do-not-disturb access and still saves nothing.
        ActivityController<SettingsActivity> controller = start();
        activity = controller.get();
        click(activity.prioritySwitch);
        assertFalse(activity.prioritySwitch.isChecked());
        assertTrue(dialogText().contains(app.getString(R.string.enable_dnd_access_prompt_title)));
        assertFalse(prefs.getPrioritySound());

        // This prompt is built with the framework AlertDialog, not the androidx one used
        // elsewhere, so the cast differs.
        click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        // Access is granted while the activity is away. On return, the switch, the saved
        // preference, the instructions text and the pref request all reflect priority sound on.
        roundTrip(controller, () -> shadowOf(nm).setNotificationPolicyAccessGranted(true));
        assertTrue(activity.prioritySwitch.isChecked());
        assertTrue(prefs.getPrioritySound());
        assertEquals(app.getString(R.string.settings_priority_sound_on), activity.priorityInstructionsView.getText().toString());
        waitFor(() -> received(server, "/pref/", "\"priority_id\":\"on\""));
    }

    @Test
    public void changesReachServerAndAdvisoriesOffDisablesSound() {
        // The token is read first so request bodies can be matched exactly. Its colons are encoded
        // as %3A where the body is form-encoded, so a token "a:b" is looked for as "a%3Ab".
        String token = FirebaseInstanceId.getInstance().getToken();
        SettingsActivity activity = open();
        assertEquals("1 location", activity.locationsLabel.getText().toString());
        click(activity.advisorySoundSwitch);
        waitFor(() -> received(server, "/pref/", "\"advisory_sound\":1"));
        click(activity.advisoryOff);
        waitFor(() -> received(server, "/pref/", "\"advisories\":0"));
        assertFalse(prefs.getAdvisoriesPreference());
        assertFalse(activity.advisorySoundSwitch.isEnabled());

        // Exactly one register request reaches the server, however many pref changes follow.
        assertEquals(1, server.requests().stream().filter(r -> r.path.endsWith("/register/")).count());
        assertTrue(received(server, "/register/", "id=" + token.replace(":", "%3A")));
        // The last pref body reflects both changes made above (advisory sound 1, advisories 0)
        // together with the defaults from setUp.
        for (String field : new String[]{"\"regid\":\"" + token + "\"", "\"language\":\"en\"", "\"geocodes\":[3506008]",
                "\"advisories\":0", "\"advisory_sound\":1", "\"priority_id\":\"\"", "\"filter\":{}", "\"notifications\":1"}) {
            assertTrue(field, received(server, "/pref/", field));
        }
        waitFor(() -> received(server, "/device_areas/", "reg_id=" + token.replace(":", "%3A")));
        assertTrue(received(server, "/device_areas/", "\"name\":\"Ottawa\""));

        // While advisories are off, the filters row shows an explanation dialog and starts no
        // activity. The sound row shows its own disabled message.
        click(activity.findViewById(R.id.alert_filters_group));
        assertTrue(dialogText().contains(app.getString(R.string.change_advisory_advanced_setting_text)));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        click(activity.findViewById(R.id.advisory_sound_group));
        assertTrue(dialogText().contains(app.getString(R.string.advisory_sound_disabled_dialog_message)));

        // With advisories back on, the filters row opens the filters screen and the FAQ row opens
        // the FAQ screen.
        click(activity.advisoryOn);
        click(activity.findViewById(R.id.alert_filters_group));
        assertEquals(AlertFiltersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity.faqGroup);
        assertEquals(FAQActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A build without a FAQ URL (Globals is not changed: the test replaces its getter). */
    @Implements(Globals.class)
    public static class NoFaqUrl {
        /**
         * Returns an empty FAQ URL in place of Globals.getFaqUrl, which makes the FAQ row fall
         * back to the e-mail chooser.
         */
        @Implementation
        protected static String getFaqUrl() {
            return "";
        }
    }

    @Test
    @Config(shadows = NoFaqUrl.class)
    public void faqRowWithoutFaqUrlOpensMissingAlertEmail() {
        SettingsActivity activity = open();
        click(activity.faqGroup);
        // The chooser carries its title and wraps the e-mail intent in EXTRA_INTENT. The e-mail
        // body must include the device model and the registration token.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getString(R.string.missing_alert_email_chooser), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@warnhub.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Missing alert", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Model " + android.os.Build.MODEL) && body.contains(FirebaseInstanceId.getInstance().getToken()));
    }
}
