/*
 * Drives AlertableFirebaseMessagingService with data messages and new tokens under Robolectric,
 * and checks the notifications it posts, their channels, how the priority tone changes and
 * restores audio, and the requests that reach a stub AlertServer. setUp starts the server,
 * installs TestWork, and saves one location with onboarding complete and registered, so messages
 * are handled as they would be for a set-up user. deliver builds a RemoteMessage from key and
 * value pairs and hands it to a newly created service, and latest returns the last notification
 * posted.
 */
package com.zalvovo.alertable.fcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.content.Intent;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.activities.LoadingActivity;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.workers.TestWork;
import com.zalvovo.stubserver.AlertServer;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.zalvovo.alertable.fragments.LocationScreens.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages delivered to the messaging service, receipts and new tokens. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /**
     * Used as the notification's alertId extra and, URL-encoded, as alert_id in the expected
     * receipt body.
     */
    private static final String TORNADO = "urn:oid:warnhub:ottawa-tornado";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private AlertServer server;
    private PrefsManager prefs;

    @Before
    public void setUp() {
        // startServer, waitFor and received are the helpers statically imported from
        // LocationScreens.
        server = startServer();
        TestWork.install(app);
        prefs = PrefsManager.getInstance();
        prefs.setUserLocations(Collections.singletonList(new UserLocation("Ottawa", Arrays.asList("3506008"))));
        prefs.saveOnboardingComplete(true);
        prefs.saveIsRegistered(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static AlertableFirebaseMessagingService service() {
        // create() runs the service's onCreate before the test calls its callbacks.
        return Robolectric.buildService(AlertableFirebaseMessagingService.class).create().get();
    }

    private static void deliver(String... keyValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("1234@fcm.googleapis.com");
        // Reads arguments in pairs, so callers must pass an even count or the i + 1 index runs
        // past the end.
        for (int i = 0; i < keyValues.length; i += 2) builder.addData(keyValues[i], keyValues[i + 1]);
        service().onMessageReceived(builder.build());
    }

    /**
     * A version 2.0 alert with fixed English and French text; only the identifier, level, event
     * and intrusive flag vary between calls.
     */
    private static void alert(String identifier, String level, String event, boolean intrusive) {
        deliver("version", "2.0", "identifier", identifier, "eventName", "Tornado", "eventName_fr", "Tornade",
                "body", "Take cover now", "sent", "2026-12-18T10:00:00-05:00", "level", level, "event", event,
                "type", "alert", "area", "Ottawa", "area_fr", "Ottawa", "sender", "Weather Office",
                "sender_fr", "Bureau météo", "language", "en,fr", "intrusive", String.valueOf(intrusive));
    }

    private Notification latest() {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Null when nothing has been posted, so a test that expects a notification fails at its
        // first use.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void criticalAlertPostsNotificationAndReceiptReachesServer() throws Exception {
        alert(TORNADO, "critical", "tornado", true);
        Notification n = latest();
        assertEquals("notification_channel_13", n.getChannelId());
        assertEquals("Tornado", n.extras.getString(Notification.EXTRA_TITLE));
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The body starts with the area, then the issue time, and names the sender.
        assertTrue(text, text.startsWith("Ottawa\nIssued ") && text.contains("Issued by Weather Office"));
        assertNotNull(n.getLargeIcon());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LoadingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(TORNADO, open.getStringExtra("alertId"));

        // The expected body is form-encoded, so both the token and the alert identifier appear
        // URL-encoded.
        String token = URLEncoder.encode(FirebaseInstanceId.getInstance().getToken(), "UTF-8");
        waitFor(() -> received(server, "/receipt/", "id=" + token + "&alert_id=urn%3Aoid%3Awarnhub%3Aottawa-tornado"));
    }

    @Test
    public void channelsFollowAdvisorySoundAdminPrioritySoundAndWpa() {
        // Traced channel choices: an advisory with advisory sound off gives 18, with it on 14,
        // which carries the advisory raw sound; an admin information message gives 15; and an
        // alert saved as the WPA alert gives 14 even though it is critical.
        alert("a1", "advisory", "fog", false);
        assertEquals("notification_channel_18", latest().getChannelId());
        prefs.saveAdvisorySoundPreference(true);
        alert("a2", "advisory", "fog", false);
        assertEquals("notification_channel_14", latest().getChannelId());
        assertTrue(nm.getNotificationChannel("notification_channel_14").getSound().toString().endsWith("/" + R.raw.advisory));
        alert("a3", "information", "admin", false);
        assertEquals("notification_channel_15", latest().getChannelId());
        assertNotNull(latest().getLargeIcon());
        prefs.setWpaAlert("a4");
        alert("a4", "critical", "tornado", true);
        assertEquals("notification_channel_14", latest().getChannelId());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music 3, notification 2 and a silent ringer are the levels that must come back after the
        // tone.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Every media file reports a 2000 ms length, and the create listener captures the player's
        // shadow so its state can be read.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer[] tone = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tone[0] = shadow);
        // With priority sound on, a critical alert goes to channel 17, gets an action that opens
        // settings, starts the tone and raises music volume to its maximum.
        prefs.savePrioritySound(true);
        alert("a5", "critical", "tornado", true);
        Notification n = latest();
        assertEquals("notification_channel_17", n.getChannelId());
        assertEquals(app.getString(R.string.change_priority_sound), n.actions[0].title.toString());
        assertTrue(shadowOf(n.actions[0].actionIntent).getSavedIntent().getBooleanExtra("goToSettings", false));
        assertEquals(ShadowMediaPlayer.State.STARTED, tone[0].getState());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A second tone while the first plays; the levels from before the first come back at the end.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        alert("a6", "critical", "tornado", true);
        // The second tone starts about 500 ms in and lasts 2000 ms, so 3 s more covers both tones
        // ending before the levels are checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void welcomeSendPrefsEmptyAndOutdatedMessages() {
        deliver("version", "2.0", "welcome_message", "true", "title", "Welcome", "body", "You will get alerts here.");
        // The welcome notification is looked up by id 999 and must use channel 10.
        Notification welcome = shadowOf(nm).getNotification(999);
        assertEquals("Welcome", welcome.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("notification_channel_10", welcome.getChannelId());

        deliver("version", "2.0", "send_prefs", "true");
        // A send_prefs message makes the service post preferences that include the saved geocode
        // list.
        waitFor(() -> received(server, "/pref/", "\"geocodes\":[3506008]"));
        // Clearing the recorded requests means the next wait matches only a request caused by the
        // empty message that follows.
        server.clearRequests();
        deliver();
        waitFor(() -> received(server, "/pref/", "regid"));

        int posted = shadowOf(nm).getAllNotifications().size();
        deliver("version", "1.0", "identifier", "old", "eventName", "Tornado", "level", "critical", "intrusive", "true");
        // A version 1.0 message posts nothing, and the same identifier sent as version 2.0 is
        // still posted, so ignoring the old message did not block that id.
        assertEquals(posted, shadowOf(nm).getAllNotifications().size());
        alert("old", "critical", "tornado", true);
        assertEquals(posted + 1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void newTokenRegistersOnlyAfterOnboarding() throws Exception {
        prefs.saveOnboardingComplete(false);
        service().onNewToken("token-before");
        // A fixed sleep is used because an absent request cannot be polled for; 300 ms is the only
        // wait the negative check gets.
        Thread.sleep(300);
        assertFalse(received(server, "/register/", "token-before"));

        prefs.saveOnboardingComplete(true);
        service().onNewToken("token-after");
        // After onboarding, the new token is registered and preferences are sent with a regid, and
        // the registered flag is then true.
        waitFor(() -> received(server, "/register/", "id=token-after") && received(server, "/pref/", "regid"));
        assertTrue(prefs.getIsRegistered());
    }
}
