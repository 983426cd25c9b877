/*
 * Drives the alert details screen under Robolectric against a stub alert server serving the files
 * under stubs/server/data, with the server's URL passed to the app through the alertable.server
 * system property. Before each test the manager singletons are cleared, two user locations are
 * saved and onboarding is marked done. setUp then blocks until the feed and the English and French
 * heat criteria have loaded. Tests call open to show one feed alert, then read its views, its
 * Google map and the stub server's request log. tearDown destroys any open screen before stopping
 * the server and clearing the singletons again.
 */
package com.zalvovo.alertable.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.PicassoProvider;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.CapResponse;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.events.CapLoadedEvent;
import com.zalvovo.alertable.events.ConnectionChangedEvent;
import com.zalvovo.alertable.managers.AlertCriteriaManager;
import com.zalvovo.alertable.managers.AlertFeedbackManager;
import com.zalvovo.alertable.managers.AlertsManager;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.managers.StoreReviewPromptManager;
import com.zalvovo.alertable.utils.maps.WMSTileProvider;
import com.zalvovo.stubserver.AlertServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alert details, feedback, the advisory prompt, sharing, the radar and the review prompt on the
 * sample CAPs served by the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertDetailsActivityTest {

    /**
     * Robolectric's application context, used to build intents and the criteria manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new server per test, so requests() only lists calls made during the current test; several
     * tests search it for feedback and preference calls.
     */
    private AlertServer server;
    /**
     * The screen currently under test; open and tearDown destroy it before replacing it, so at
     * most one details screen made by open is live at a time.
     */
    private ActivityController<AlertDetailsActivity> controller;

    /**
     * Nulling each manager's static instance field makes the next getInstance build a new object.
     * Saved locations, feedback answers and prompt counts therefore never leak between tests. It
     * runs both before and after every test.
     */
    private static void resetSingletons() {
        for (Class<?> c : Arrays.asList(PrefsManager.class, AlertsManager.class, AlertCriteriaManager.class,
                AlertFeedbackManager.class, StoreReviewPromptManager.class)) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Port 0 lets the server pick a free port; url() reports the chosen one.
        server = AlertServer.start(0, new File("stubs/server/data"));
        System.setProperty("alertable.server", server.url());
        // Ottawa gets a user label and Gatineau only a template label; the two-location test
        // expects them shown as "Home, Work".
        UserLocation ottawa = new UserLocation("Ottawa", Arrays.asList("3506008"));
        ottawa.label = "Home";
        UserLocation gatineau = new UserLocation("Gatineau", Arrays.asList("2481017"));
        gatineau.templateLabel = "WORK";
        PrefsManager.getInstance().setUserLocations(Arrays.asList(ottawa, gatineau));
        PrefsManager.getInstance().saveOnboardingComplete(true);
        // The criteria lists load before any details screen opens, as at app start.
        AlertCriteriaManager criteria = AlertCriteriaManager.getInstance(context);
        // fetchAlerts does not block, so the condition below is polled until the feed and both
        // criteria lists are present.
        AlertsManager.getInstance().fetchAlerts();
        waitFor(() -> !AlertsManager.getInstance().getAllAlerts().isEmpty()
                && criteria.getAlertCriteria("heat", "Environment and Climate Change Canada", "en") != null
                && criteria.getAlertCriteria("heat", "Environnement et Changement climatique Canada", "fr") != null);
    }

    @After
    public void tearDown() {
        // controller is still null when a test never opened a screen.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        resetSingletons();
    }

    /**
     * Polls up to 400 times with a 20 ms sleep and a main-looper idle each round, roughly 8
     * seconds, so replies posted to the main thread get delivered. The condition is checked once
     * more after the loop, and the assert fails the test if it still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The alert is looked up in the loaded feed under "urn:oid:warnhub:" plus name, e.g.
     * "ottawa-tornado". After setup the private cap field is polled until the CAP has loaded. The
     * looper is then run two seconds ahead so delayed posts, such as bottom sheets and dialogs,
     * have run before the test reads views.
     */
    private AlertDetailsActivity open(String name) throws InterruptedException {
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(AlertDetailsActivity.class, AlertDetailsActivity.newIntent(context,
                AlertsManager.getInstance().getAlertByIdentifier("urn:oid:warnhub:" + name))).setup();
        AlertDetailsActivity activity = controller.get();
        waitFor(() -> ReflectionHelpers.getField(activity, "cap") != null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /**
     * Casts the view, so it only suits ids of TextView widgets.
     */
    private static String text(AlertDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; both INVISIBLE and GONE read as hidden.
     */
    private static boolean shown(AlertDetailsActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void plainAlertShowsItsDetailsCriteriaWirelessAndAreas() throws Exception {
        AlertDetailsActivity activity = open("ottawa-tornado");
        assertEquals("Tornado", text(activity, R.id.title));
        assertEquals("Critical", text(activity, R.id.level));
        assertEquals("Issued by Environment and Climate Change Canada", text(activity, R.id.issuer));
        // Matched by shape, not exact text: "Issued", then a month name, day and four-digit year,
        // then "at" and a 12-hour time with AM or PM.
        assertTrue(text(activity, R.id.date).matches("Issued \\w+ \\d+, \\d{4} at \\d+:\\d\\d [AP]M"));
        assertEquals("A tornado was observed near Kanata moving east at 40 km/h.", text(activity, R.id.description));
        assertTrue(text(activity, R.id.safety_instructions).contains("Take cover immediately"));
        assertEquals("Applies to your location: Home", text(activity, R.id.applies_to_locations));
        assertEquals("WIRELESS ALERT", text(activity, R.id.wireless));
        assertTrue(shown(activity, R.id.about_wireless) && shown(activity, R.id.alert_criteria));
        assertEquals("Alert criteria for Tornado Warning", text(activity, R.id.alert_criteria_title));
        assertTrue(text(activity, R.id.alert_criteria_content).contains("imminent or occurring"));
        assertEquals("Source: Environment and Climate Change Canada", text(activity, R.id.alert_criteria_source));
        // The map is read from the private googleMap field; this alert has one affected area,
        // drawn as one polygon.
        GoogleMap map = ReflectionHelpers.getField(activity, "googleMap");
        assertEquals(1, map.getPolygons().size());
    }

    @Test
    public void richAlertShowsItsHtmlImagesAudioAndAttachment() throws Exception {
        AlertDetailsActivity activity = open("montreal-air-quality");
        assertFalse(shown(activity, R.id.description));
        assertTrue(shown(activity, R.id.rich_description));
        // The HTML handed to the rich description web view must reference the bundled Autolinker
        // script and keep the alert's markup.
        String html = shadowOf((android.webkit.WebView) activity.findViewById(R.id.rich_description)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Autolinker.min.js") && html.contains("<strong>poor air quality</strong> in Montréal"));
        // Reading the asset shows the script the HTML refers to is packaged with the app.
        assertTrue(new String(readAll(activity.getAssets().open("Autolinker.min.js"))).contains("Autolinker"));
        assertTrue(shown(activity, R.id.image_carousel_layout));
        assertEquals("Smoke over the river", text(activity, R.id.image_carousel_caption));
        LinearLayout attachments = activity.findViewById(R.id.attachments_layout);
        assertEquals("Air quality notice", ((TextView) attachments.getChildAt(0)).getText().toString());
        assertTrue(shown(activity, R.id.resources_layout));

        // Bound again when the connection comes back, each attachment still shows once.
        EventBus.getDefault().post(new ConnectionChangedEvent());
        // Idling delivers the posted event on the main thread.
        shadowOf(getMainLooper()).idle();
        // Rebinding must not add a second view for the same attachment.
        assertEquals(1, attachments.getChildCount());
        // Turning the device makes a new screen and releases the old one's web view.
        WebView video = activity.findViewById(R.id.video_view);
        // The old web view is taken before recreate, then checked for destroy on the shadow.
        controller.recreate();
        assertTrue(shadowOf(video).wasDestroyCalled());
    }

    @Test
    public void eventsBeforeTheMapIsReadyOrForAnUnknownAlertAndCapsWithoutAreasAreBound() throws Exception {
        AlertDetailsActivity first = open("ottawa-tornado");
        // The CAP and alert from a fully loaded screen are kept so they can be replayed on later
        // screens.
        CapResponse cap = ReflectionHelpers.getField(first, "cap");
        AlertsResponse.Alert alert = ReflectionHelpers.getField(first, "alert");
        controller.pause().stop().destroy();
        // Only create and start run, so the screen is not resumed and the map callback has not yet
        // arrived, as the null googleMap shows.
        controller = Robolectric.buildActivity(AlertDetailsActivity.class, AlertDetailsActivity.newIntent(context, alert)).create().start();
        AlertDetailsActivity activity = controller.get();
        assertNull(ReflectionHelpers.getField(activity, "googleMap"));
        // Delivered the way the event bus delivers them.
        activity.onConnectionChangedEvent(new ConnectionChangedEvent());
        // Binding the CAP with no map must still fill in the details; the polygon is drawn only
        // once the map arrives after resume.
        activity.onCapLoadedEvent(new CapLoadedEvent(cap, alert));
        assertTrue(shown(activity, R.id.about_wireless) && shown(activity, R.id.alert_criteria));
        controller.resume().visible();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ((GoogleMap) ReflectionHelpers.getField(activity, "googleMap")).getPolygons().size());

        // An intent whose alertId matches no feed alert; delivering a CAP to that screen must not
        // throw.
        ActivityController<AlertDetailsActivity> unknown = Robolectric.buildActivity(AlertDetailsActivity.class,
                new Intent(context, AlertDetailsActivity.class).putExtra("alertId", "no-such-alert")).setup();
        unknown.get().onCapLoadedEvent(new CapLoadedEvent(cap, alert));
        unknown.pause().stop().destroy();

        // A CAP whose details carry no area list draws nothing and shows the rest.
        for (CapResponse.CapInfo info : ReflectionHelpers.<List<CapResponse.CapInfo>>getField(cap.alert, "info")) info.area = null;
        AlertDetailsActivity withoutAreas = open("ottawa-tornado");
        assertTrue(shown(withoutAreas, R.id.about_wireless) && shown(withoutAreas, R.id.alert_criteria));
        assertTrue(((GoogleMap) ReflectionHelpers.getField(withoutAreas, "googleMap")).getPolygons().isEmpty());

        // A CAP without any info block leaves the alert's own details and place name.
        ReflectionHelpers.setField(cap.alert, "info", null);
        controller.pause().stop().destroy();
        // A full setup run here, not open, because open waits on a cap field that this info-less
        // CAP is not relied on to set.
        controller = Robolectric.buildActivity(AlertDetailsActivity.class, AlertDetailsActivity.newIntent(context, alert)).setup();
        shadowOf(getMainLooper()).idle();
        assertEquals("Tornado", text(controller.get(), R.id.title));
        // The place name is then taken from the feed alert itself.
        assertEquals("Ottawa, Ontario", AlertsManager.getInstance().getAlertLocationName(alert));
    }

    /**
     * Reads in 8 KB chunks until read returns end of stream, which is -1, and returns all the
     * bytes in order.
     */
    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void alertOverTwoLabelledLocationsSaysItAppliesToBoth() throws Exception {
        AlertDetailsActivity activity = open("ottawa-gatineau-thunderstorm");
        // Both matched locations are listed: Ottawa by its user label, and Gatineau by its
        // template label WORK, shown as Work.
        assertEquals("Applies to your locations: Home, Work", text(activity, R.id.applies_to_locations));
        assertEquals("Affected areas (2)", text(activity, R.id.affected_areas_header));
    }

    @Test
    public void earthquakeShowsItsEpicentre() throws Exception {
        GoogleMap map = ReflectionHelpers.getField(open("ottawa-earthquake"), "googleMap");
        // The epicentre is drawn as a ground overlay, not a polygon.
        assertFalse(map.getGroundOverlays().isEmpty());
    }

    @Test
    public void confirmReachesTheReceiptUrlAndTheReplyShowsOnReopen() throws Exception {
        AlertDetailsActivity activity = open("ottawa-tornado");
        assertTrue(shown(activity, R.id.feedback_bottom_sheet_layout));
        assertEquals("Confirm receipt", text(activity, R.id.confirm_button));
        // The click must reach the receipt path for this alert, with a query carrying this
        // device's Firebase token as reg_id.
        activity.findViewById(R.id.confirm_button).performClick();
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path.equals("/feedback/receipt/ottawa-tornado")
                && r.query.equals("reg_id=" + FirebaseInstanceId.getInstance().getToken())));
        waitFor(() -> shown(activity, R.id.feedback));

        // Only the singletons are kept within one test, so the reopened screen sees the stored
        // receipt: the feedback sheet is gone and a reply line names the issuer.
        AlertDetailsActivity reopened = open("ottawa-tornado");
        assertFalse(shown(reopened, R.id.feedback_bottom_sheet_layout));
        assertTrue(text(reopened, R.id.feedback_reply), text(reopened, R.id.feedback_reply)
                .matches("Sent to Environment and Climate Change Canada on .* at .*: receipt confirmed"));
    }

    @Test
    public void pollChoiceSendsItsOptionAndIsRemembered() throws Exception {
        AlertDetailsActivity activity = open("toronto-heat");
        assertEquals("Do you have access to a cooling centre?", text(activity, R.id.poll_title));
        // This poll has too few options to show a fourth button.
        assertFalse(shown(activity, R.id.poll_button_3));
        // poll_button_1 must reach the server as option=2 and be stored as the answer "No".
        activity.findViewById(R.id.poll_button_1).performClick();
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path.equals("/feedback/poll/toronto-heat")
                && r.query.endsWith("&option=2")));
        // Poll answers are keyed by the alert's full identifier, not by the short name.
        waitFor(() -> "No".equals(AlertFeedbackManager.getInstance().getPollResponses().get("urn:oid:warnhub:toronto-heat")));

        assertTrue(text(open("toronto-heat"), R.id.feedback_reply).endsWith(": No to the poll \"Do you have access to a cooling centre?\""));
    }

    @Test
    public void surveyButtonOpensTheSurveyAndIsRemembered() throws Exception {
        AlertDetailsActivity activity = open("vancouver-flood");
        assertEquals("Take the survey", text(activity, R.id.confirm_button));
        // The survey button sends nothing to the server; it starts a view intent for the survey
        // link, and the choice is recorded for the reply line.
        activity.findViewById(R.id.confirm_button).performClick();
        assertEquals("https://survey.warnhub.example/flood", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(text(open("vancouver-flood"), R.id.feedback_reply).endsWith(": survey opened (go to the survey)"));
    }

    @Test
    public void advisoryPromptNoTurnsItsTypeOffAndIsNotAskedAgain() throws Exception {
        // All types are switched on first, so fog starts enabled and the prompt has a type to turn
        // off.
        List<FilterPreference> types = PrefsManager.getInstance().getAllFilterTypePreferences();
        for (FilterPreference type : types) type.enabled = true;
        PrefsManager.getInstance().saveFilterTypePreferences(types);
        AlertDetailsActivity activity = open("ottawa-fog");
        LinearLayout sheet = activity.findViewById(R.id.advisory_setting_bottom_sheet_layout);
        // A collapsed sheet means the prompt is on offer; a hidden one, as checked on reopen,
        // means it is not.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState());
        assertEquals("Do you want to keep receiving fog advisories?", text(activity, R.id.advisory_setting_prompt));
        // No disables fog and records the answer. It also sends a preference body containing
        // "fog":1, which the wait below finds in the request log.
        activity.findViewById(R.id.advisory_setting_no).performClick();
        assertEquals("You will no longer receive fog advisories. To turn them back on, go to Settings",
                text(activity, R.id.turn_back_on_in_settings));
        assertTrue(PrefsManager.getInstance().getAllFilterTypePreferences().stream().anyMatch(t -> t.code.equals("fog") && !t.enabled));
        assertTrue(PrefsManager.getInstance().getAdvisorySettingResponses().containsKey("fog"));
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("/pref/") && r.body.contains("\"fog\":1")));

        AlertDetailsActivity reopened = open("ottawa-fog");
        sheet = reopened.findViewById(R.id.advisory_setting_bottom_sheet_layout);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(sheet).getState());
    }

    @Test
    public void advisoryPromptYesKeepsItsTypeAndSendsNothing() throws Exception {
        SettingsActivityTest.enableAllFilters(PrefsManager.getInstance());
        open("ottawa-fog").findViewById(R.id.advisory_setting_yes).performClick();
        // Checking that nothing was sent can only wait a fixed time: 300 ms and an idle give a
        // request started by the click the chance to arrive first.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(PrefsManager.getInstance().getAllFilterTypePreferences().stream().anyMatch(t -> t.code.equals("fog") && t.enabled));
        assertTrue(PrefsManager.getInstance().getAdvisorySettingResponses().containsKey("fog"));
        assertFalse(server.requests().stream().anyMatch(r -> r.path.endsWith("/pref/")));
    }

    @Test
    public void shareOpensAChooserWithTextAndScreenshot() throws Exception {
        AlertDetailsActivity activity = open("ottawa-tornado");
        // clickMenuItem returns true only when the menu item exists and is handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
        shadowOf(getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps one send intent carrying the alert title, the alert's public link and
        // a screenshot.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tornado - "));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://alerts.warnhub.example/alert/ottawa-tornado"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is shared through the app's file provider, backed by a file in the cache
        // directory that must be non-empty.
        assertEquals("content://com.zalvovo.alertable.fileprovider/shared_images/alert.png", image.toString());
        assertTrue(new File(activity.getCacheDir(), "shared_images/alert.png").length() > 0);
    }

    @Test
    public void radarToggleAddsAndHidesTheWmsOverlayAndTheNextDetailsRestoreIt() throws Exception {
        AlertDetailsActivity activity = open("ottawa-tornado");
        GoogleMap map = ReflectionHelpers.getField(activity, "googleMap");
        View toggle = activity.findViewById(R.id.radar_toggle);
        // The first click adds a single WMS tile overlay. The second only hides it, so the count
        // stays at one. The third shows it again and leaves the toggle on for the next screen.
        toggle.performClick();
        assertEquals(1, map.getTileOverlays().size());
        assertTrue(map.getTileOverlays().get(0).getTileProvider() instanceof WMSTileProvider);
        assertTrue(map.getTileOverlays().get(0).isVisible());
        toggle.performClick();
        assertFalse(map.getTileOverlays().get(0).isVisible());
        toggle.performClick();

        // Restored before the map is ready; the map's redraw for the CAP keeps one overlay.
        AlertDetailsActivity next = open("ottawa-earthquake");
        map = ReflectionHelpers.getField(next, "googleMap");
        assertTrue(((CompoundButton) next.findViewById(R.id.radar_toggle)).isChecked());
        // The radar state is restored before the map is ready; the redraw for the earthquake CAP
        // still leaves exactly one overlay beside its ground overlay.
        assertEquals(1, map.getTileOverlays().size());
        assertTrue(map.getTileOverlays().get(0).isVisible() && !map.getGroundOverlays().isEmpty());
        // Turning it off here must carry over, leaving the last screen unchecked and without tile
        // overlays.
        next.findViewById(R.id.radar_toggle).performClick();

        AlertDetailsActivity last = open("ottawa-tornado");
        assertFalse(((CompoundButton) last.findViewById(R.id.radar_toggle)).isChecked());
        assertTrue(((GoogleMap) ReflectionHelpers.getField(last, "googleMap")).getTileOverlays().isEmpty());
    }

    @Test
    public void reviewPromptAfterTheThresholdOpensTheStorePageAndIsCounted() throws Exception {
        // At 20 significant interactions, opening a details screen shows the review prompt.
        PrefsManager.getInstance().setCountSignificantInteractions(20);
        AlertDetailsActivity activity = open("ottawa-fog");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // Showing the prompt counts it once.
        assertEquals(1, PrefsManager.getInstance().getCountReviewPrompts());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("market://details?id=com.zalvovo.alertable", shadowOf(activity).getNextStartedActivity().getDataString());

        // Clearing Robolectric's latest dialog lets the null check below see only a dialog made by
        // the second open.
        ShadowDialog.reset();
        open("ottawa-fog");
        assertNull(ShadowDialog.getLatestDialog());
    }
}
