/*
 * Shows and edits the user's alert settings: follow-me location tracking, priority sound, advisory
 * alerts and advisory sound, with rows that lead to locations, filters, FAQ and privacy policy.
 * Each control's listener saves its choice through PrefsManager and then pushes it with
 * RemotePrefsManager.saveRemotePreferences. Turning follow-me on starts a chain of steps: fine
 * location permission first, then on Android 10 and later background permission behind an
 * explanation dialog, with results arriving in onRequestPermissionsResult. Any denial unchecks the
 * switch, and its listener then clears the stored location data. Priority sound is re-checked in
 * onStart against notification and Do Not Disturb access, and onResume re-checks location
 * permission while follow-me is on.
 */
package com.zalvovo.alertable.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.fcm.NotificationHelper;
import com.zalvovo.alertable.location.LocationRequestHelper;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.managers.RemotePrefsManager;
import com.zalvovo.alertable.utils.EmailHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class SettingsActivity extends BaseActivity {

    /**
     * Request code sent with the fine-location request and matched in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Request code for the background-location request, kept distinct from the fine one so the
     * result handler can tell the two answers apart.
     */
    public static final int MY_PERMISSIONS_BACKGROUND_REQUEST_LOCATION = 999;

    @BindView(R.id.follow_me_switch) Switch followMeSwitch;
    @BindView(R.id.priority_switch) Switch prioritySwitch;
    @BindView(R.id.priority_instructions) TextView priorityInstructionsView;
    @BindView(R.id.follow_me_instructions) TextView followMeInstructionsView;
    @BindView(R.id.locations_label) TextView locationsLabel;
    @BindView(R.id.advisory_radio_group) RadioGroup advisoryGroup;
    @BindView(R.id.advisory_on) RadioButton advisoryOn;
    @BindView(R.id.advisory_off) RadioButton advisoryOff;
    @BindView(R.id.advisory_sound_title) TextView advisorySoundTitle;
    @BindView(R.id.advisory_sound_switch) Switch advisorySoundSwitch;
    @BindView(R.id.faq_group) ViewGroup faqGroup;
    @BindView(R.id.privacy_policy_group) ViewGroup privacyPolicyGroup;


    /**
     * Set when an attempt to turn priority sound on was refused and a notifications or Do Not
     * Disturb prompt was shown instead. While it is set, the priority switch listener skips
     * saving. The next setPrioritySound call, run from onStart when the user comes back, rewrites
     * the preference and pushes it remotely even if it is unchanged, then clears the flag.
     */
    private boolean tempPrioritySoundSetting = false;
    /**
     * Created in onCreate before any listener that uses it is attached.
     */
    private LocationRequestHelper locationRequestHelper;
    // The background-location explanation, shown between the fine and the background requests.
    private AlertDialog backgroundLocationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must run right after setContentView so the bound fields exist before the lines below
        // read or change them.
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeActionContentDescription(R.string.content_description_back_to_main);
        locationRequestHelper = new LocationRequestHelper(this);

        // initialize views
        followMeSwitch.setChecked(PrefsManager.getInstance().getFollowMe());
        prioritySwitch.setChecked(PrefsManager.getInstance().getPrioritySound());

        followMeInstructionsView.setText(PrefsManager.getInstance().getFollowMe() ? R.string.settings_follow_me_instructions_on : R.string.settings_follow_me_instructions_off);
        priorityInstructionsView.setText(PrefsManager.getInstance().getPrioritySound() ? R.string.settings_priority_sound_on : R.string.settings_priority_sound_off);
        advisoryOn.setChecked(PrefsManager.getInstance().getAdvisoriesPreference());
        advisoryOff.setChecked(!PrefsManager.getInstance().getAdvisoriesPreference());
        advisorySoundSwitch.setChecked(PrefsManager.getInstance().getAdvisorySoundPreference());
        // The advisory sound switch is usable only while advisories are on; after this, the radio
        // group listener keeps it in step.
        advisorySoundSwitch.setEnabled(PrefsManager.getInstance().getAdvisoriesPreference());
        advisorySoundSwitch.setClickable(PrefsManager.getInstance().getAdvisoriesPreference());

        // The listeners are attached only after the initial setChecked calls above, so loading the
        // saved state doesn't fire them and doesn't re-save or re-push preferences.
        followMeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final PrefsManager prefs = PrefsManager.getInstance();

                // Follow-me is saved as on below even while permission is still pending; if a
                // later step is denied, the switch is unchecked and this listener runs again
                // through the off branch.
                if (isChecked) {
                    // Returns true only when the needed location permissions are already granted;
                    // otherwise it has started a request or a dialog, and updates start later from
                    // onRequestPermissionsResult.
                    if (checkLocationPermission()) {
                        locationRequestHelper.requestLocationUpdates();
                        LocationRequestHelper.getLastLocationNow(SettingsActivity.this);
                    }
                } else {
                    // Turning off stops updates and wipes the stored follow-me location: no
                    // geocodes, coordinates reset to 0, and the remote follow-me location cleared.
                    locationRequestHelper.removeLocationUpdates();
                    PrefsManager.getInstance().saveLocationGeocodes(new ArrayList<>());
                    prefs.saveLastSavedLocationLongitude(0f);
                    prefs.saveLastSavedLocationLatitude(0f);
                    RemotePrefsManager.getInstance().clearRemoteFollowMeLocation();
                }

                followMeInstructionsView.setText(isChecked ? R.string.settings_follow_me_instructions_on : R.string.settings_follow_me_instructions_off);
                prefs.saveFollowMe(isChecked);
                RemotePrefsManager.getInstance().saveRemotePreferences();
            }
        });

        prioritySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The checks run in order: notifications first, then Do Not Disturb access, which
                // is checked here only on Android 7 and later.
                if (b && !NotificationHelper.areNotificationsEnabled(getApplicationContext())) {
                    // If the user tried to enable priority sound, but notifications is disabled then show a notifications prompt
                    compoundButton.setChecked(false);
                    // The setChecked(false) just above re-enters this listener with false, which
                    // reaches the last branch and, with the flag still clear, saves priority sound
                    // as off; the flag is raised only after that.
                    NotificationHelper.showEnableNotificationPrompt(SettingsActivity.this,
                            R.string.enable_notifications_for_override_prompt_title,
                            R.string.enable_notifications_for_override_prompt_message);
                    tempPrioritySoundSetting = true;
                } else if (b && !NotificationHelper.isDoNotDisturbAccessGranted(getApplicationContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // if the user tried to enable priority sound, but notification interruption set to none, prompt for accessing to DND mode
                    compoundButton.setChecked(false);
                    // Same pattern as above for Do Not Disturb access: the switch is forced off
                    // and the flag is raised so the value is rewritten when the user returns.
                    NotificationHelper.showEnableDoNotDisturbAccessPrompt(SettingsActivity.this);
                    tempPrioritySoundSetting = true;
                } else {
                    // While a prompt is pending, a change is not saved here; setPrioritySound from
                    // onStart settles it.
                    if (!tempPrioritySoundSetting) {
                        // Otherwise update the setting to match the switch
                        setPrioritySound(b);
                    }
                }
            }
        });
        // Starts each activity instance with no pending prompt.
        tempPrioritySoundSetting = false;

        // i is the id of the checked radio button, and only advisory_on counts as on. Turning
        // advisories off disables the sound switch and dims its title to half opacity, but leaves
        // the stored sound preference as it is.
        advisoryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                PrefsManager.getInstance().saveAdvisoriesFilter(i == R.id.advisory_on);
                advisorySoundSwitch.setEnabled(i == R.id.advisory_on);
                advisorySoundSwitch.setClickable(i == R.id.advisory_on);
                advisorySoundTitle.setAlpha(i == R.id.advisory_on ? 1f : 0.5f);

                RemotePrefsManager.getInstance().saveRemotePreferences();
            }
        });

        // Saves locally, then pushes all preferences remotely, like the other listeners.
        advisorySoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PrefsManager.getInstance().saveAdvisorySoundPreference(b);
                RemotePrefsManager.getInstance().saveRemotePreferences();
            }
        });

        // Each link row is hidden when its URL is null or empty, so the click handlers below
        // normally see a non-empty URL.
        privacyPolicyGroup.setVisibility(Globals.getPrivacyPolicyUrl() != null  && !Globals.getPrivacyPolicyUrl().isEmpty() ? View.VISIBLE : View.GONE);
        faqGroup.setVisibility(Globals.getFaqUrl() != null && !Globals.getFaqUrl().isEmpty() ? View.VISIBLE : View.GONE);

        // If opened with an Advanced Settings intent, start the AlertFiltersActivity at launch
        handleIntent(getIntent());
    }

    /**
     * Intent extra key; handleIntent checks only whether it is present.
     */
    public static final String ALERT_FILTERS = "goToAlertFilters";

    /**
     * If opened with ALERT_FILTERS, startActivity to filters
     *
     * @param intent Intent with parameters
     */
    private void handleIntent(Intent intent) {
        // The extra's value is never read; its presence alone opens the filters screen.
        if (intent.hasExtra(ALERT_FILTERS)) {
            startActivity(new Intent(this, AlertFiltersActivity.class));
        }
    }

    /**
     * Stores and shows priority sound, but keeps it on only when notifications are enabled and Do
     * Not Disturb access is granted, checked here on every SDK level. Example: saved as true with
     * Do Not Disturb access revoked, so value becomes false and differs from the stored true;
     * false is saved and pushed, the text shows the off message and the switch is unchecked.
     */
    private void setPrioritySound(boolean value) {
        if (value && (!NotificationHelper.areNotificationsEnabled(getApplicationContext()) || !NotificationHelper.isDoNotDisturbAccessGranted(getApplicationContext()))) {
            value = false;
        }

        PrefsManager prefs = PrefsManager.getInstance();
        // Skips the save and remote push when nothing changed, unless a prompt flagged this call
        // to rewrite the value anyway.
        if (prefs.getPrioritySound() != value || tempPrioritySoundSetting) {
            prefs.savePrioritySound(value);

            RemotePrefsManager.getInstance().saveRemotePreferences();
        }

        priorityInstructionsView.setText(value ? R.string.settings_priority_sound_on : R.string.settings_priority_sound_off);
        // If this changes the switch, its listener fires with the same value; the nested call then
        // either is skipped by the flag or finds the preference already matching and saves
        // nothing.
        prioritySwitch.setChecked(value);
        // Cleared last, so a listener call triggered by setChecked above still sees the flag as it
        // was.
        tempPrioritySoundSetting = false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Do Not Disturb prompt starts a screen for a result here, so any result stores
        // priority sound as on. setPrioritySound, run from onStart, turns it back off unless
        // notifications and Do Not Disturb access are both granted.
        PrefsManager.getInstance().savePrioritySound(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-validates priority sound each time the screen becomes visible, so access granted from
        // a prompt or changed in system settings is shown and pushed.
        setPrioritySound(PrefsManager.getInstance().getPrioritySound());

        // Registered here and unregistered in onStop, so each start is paired with one stop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recounted on every resume so the label matches the stored locations after returning from
        // other screens.
        int locationQty = PrefsManager.getInstance().getUserLocations(new Locale(Globals.getPreferredLanguage())).size();
        locationsLabel.setText(getResources().getQuantityString(R.plurals.locations_count, locationQty, locationQty));

        //Check location permission is still enabled, unless the permission steps are still going on
        if(PrefsManager.getInstance().getFollowMe() && (backgroundLocationDialog == null || !backgroundLocationDialog.isShowing())){
            // On Android 10 and later follow-me needs background location; earlier versions need
            // only fine location. Losing it unchecks the switch, whose listener clears the stored
            // location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationRequestHelper.getLastLocationNow(this);
                } else {
                    followMeSwitch.setChecked(false);
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationRequestHelper.getLastLocationNow(this);
                } else {
                    followMeSwitch.setChecked(false);
                }
            }
        }
    }

    @OnClick(R.id.alert_locations_group)
    void onAlertLocationsGroupClick(View view) {
        startActivity(new Intent(this, SettingsLocationsActivity.class));
    }

    /**
     * Opens the filters screen only while advisories are on; otherwise checkAdvisoriesEnabled
     * shows its notice instead.
     */
    @OnClick(R.id.alert_filters_group)
    void onAlertFiltersGroupClick(View view) {
        if (checkAdvisoriesEnabled()) {
            startActivity(new Intent(this, AlertFiltersActivity.class));
        }
    }

    @OnClick(R.id.advisory_sound_group)
    void onAdvisorySoundGroupClick(View view) {
        // A click on the row matters only while the switch is disabled (advisories off); when the
        // switch is enabled it handles its own clicks.
        if (!advisorySoundSwitch.isEnabled()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.advisory_sound_disabled_dialog_title)
                    .setMessage(R.string.advisory_sound_disabled_dialog_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }

    @OnClick(R.id.privacy_policy_group)
    void onPrivacyPolicyGroupClick(View view) {
        // Relies on the row being visible only when the URL is non-empty.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Globals.getPrivacyPolicyUrl())));
    }

    @OnClick(R.id.faq_group)
    void onFAQGroupClick(View view) {
        // Opens the FAQ screen when a FAQ URL is set; otherwise it falls back to composing an
        // email from the given subject and body resources.
        if (Globals.getFaqUrl() != null && !Globals.getFaqUrl().isEmpty()) {
            startActivity(FAQActivity.newIntent(this));
        } else {
            EmailHelper.openEmailIntent(this, R.string.missing_alert_subject, R.string.missing_alert_body_format);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow just finishes this screen, and returning true marks the
            // item as handled.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /**
     * Returns true only if fine location is granted and, on Android 10 and later, background
     * location too; in that case on 10 and later it also starts location updates itself. When it
     * returns false, a permission request or dialog is in progress, and the outcome arrives
     * through onRequestPermissionsResult or the dialogs' listeners.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Shown when the system says a rationale is due: OK makes the actual request and
                // cancelling unchecks the switch. This dialog has no negative button.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_location_permission)
                        .setMessage(R.string.text_location_permission_settings)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    MY_PERMISSIONS_REQUEST_LOCATION);
                        })
                        .setOnCancelListener(dialogInterface -> followMeSwitch.setChecked(false))
                        .create()
                        .show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);

            }
            // Fine permission was missing, so a request or an explanation has been started.
            return false;
        } else {

            // BACKGROUND_LOCATION is required for SDK 29+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Fine location is granted; on Android 10 and later this may show the background
                // explanation dialog and return false.
                if (!checkBackgroungLocationPermission()) {
                    return false;
                } else {
                    locationRequestHelper.requestLocationUpdates();
                    LocationRequestHelper.getLastLocationNow(this);
                    return true;
                }
            }

            return true;
        }
    }

    /**
     * Returns true when background location is granted. Otherwise it shows the explanation dialog,
     * keeps it in backgroundLocationDialog so onResume can see that it is showing, and returns
     * false. OK requests the permission; Cancel or back unchecks the follow-me switch.
     */
    public boolean checkBackgroungLocationPermission(){

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            backgroundLocationDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.title_location_permission)
                    .setMessage(R.string.text_location_permission_settings)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                MY_PERMISSIONS_BACKGROUND_REQUEST_LOCATION);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> followMeSwitch.setChecked(false))
                    .setOnCancelListener(dialogInterface -> followMeSwitch.setChecked(false))
                    .create();
            backgroundLocationDialog.show();

            return false;

        }else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Both cases read only grantResults[0], since each request asks for a single permission;
        // an empty array counts as a denial.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay! Do the
                    // location related task you need to do.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // On Android 10 and later fine location is not enough, so this goes on to
                        // the background step, which starts updates at once only if that
                        // permission is already granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (checkBackgroungLocationPermission()) {
                                locationRequestHelper.requestLocationUpdates();
                                LocationRequestHelper.getLastLocationNow(this);
                            }
                        } else {
                            locationRequestHelper.requestLocationUpdates();
                            LocationRequestHelper.getLastLocationNow(this);
                        }
                    }
                } else {
                    // permission denied, boo!
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // shouldShowRequestPermissionRationale is false once the user has asked
                        // not to be prompted again, so the app's system settings page is the only
                        // way left to grant access.
                        if(!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                            showEnableLocationAccessDialog();
                        }
                    }
                    // Unchecking runs the follow-me off branch, which saves follow-me as off and
                    // clears the stored location data.
                    followMeSwitch.setChecked(false);
                }
                return;
            }
            case MY_PERMISSIONS_BACKGROUND_REQUEST_LOCATION:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Background location is requested only after fine location was granted, so
                    // updates can start here.
                    locationRequestHelper.requestLocationUpdates();
                    LocationRequestHelper.getLastLocationNow(this);
                } else {
                    // permission denied, boo!
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if(!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
                            showEnableLocationAccessDialog();
                        }
                    }
                    followMeSwitch.setChecked(false);
                }

            }
            break;
        }
    }

    /**
     * Prompt the user when they try to change an advanced setting but their Advisory Alerts is off.
     */
    public boolean checkAdvisoriesEnabled() {
        // Returns false and shows a notice while advisories are off; the OK button only closes the
        // dialog.
        if (!PrefsManager.getInstance().getAdvisoriesPreference()){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.change_advisory_setting_title)
                    .setMessage(R.string.change_advisory_advanced_setting_text)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //Nothing
                        }
                    })
                    .create()
                    .show();
            return false;
        }

        return true;
    }

    public void showEnableLocationAccessDialog() {
        // Kept because inside the anonymous listener below, this refers to the listener and not to
        // the activity.
        final Activity innerActivity = this;

        new AlertDialog.Builder(this)
                .setTitle(R.string.enable_location_access_prompt_title)
                .setMessage(R.string.enable_location_access_prompt_message)
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens this app's details page in system settings, where location access
                        // can be granted by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                                setData(Uri.parse("package:" + innerActivity.getApplicationContext().getPackageName()));
                        innerActivity.startActivity(intent);
                    }
                }).setNegativeButton(android.R.string.cancel, (dialog, which) -> followMeSwitch.setChecked(false))
                .setOnCancelListener(dialogInterface -> followMeSwitch.setChecked(false))
                .create()
                .show();

    }

}
