/*
 * Follows a notification tap from LoadingActivity through MainActivity to AlertDetailsActivity.
 * The notification carries an alert's identifier, while the details screen must receive the feed
 * entry's id. The expected values come from reading the stub feed file directly, so they match
 * what the server serves.
 */
package com.zalvovo.alertable.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.managers.AlertsManager;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.stubserver.AlertServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileReader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationIntentTest {

    private AlertServer server;

    @Before
    public void setUp() {
        // Both singletons are cleared so the feed and onboarding state come from this test alone.
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AlertsManager.class, "instance", null);
        server = AlertServer.start(0, new File("stubs/server/data"));
        System.setProperty("alertable.server", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void alertIdentifierOpensThatAlertsDetails() throws Exception {
        // The second entry of the served feed supplies the identifier, the id and the expected
        // title.
        JsonObject entry = JsonParser.parseReader(new FileReader("stubs/server/data/mobile/v2/feed.json"))
                .getAsJsonObject().getAsJsonArray("entries").get(1).getAsJsonObject();
        String identifier = entry.get("identifier").getAsString();
        String id = entry.get("id").getAsString();
        // The two must differ, or the test could not tell which one was passed on.
        assertNotEquals(id, identifier);
        PrefsManager.getInstance().saveOnboardingComplete(true);

        // As NotificationHelper builds it.
        Intent intent = new Intent().putExtra("alertId", identifier)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        // Polls up to 200 times at 25 ms, about 5 seconds, idling the main looper each round until
        // the loading screen finishes.
        for (int i = 0; i < 200 && !loading.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(loading.isFinishing());

        // The loading screen hands on to MainActivity, which then starts the details screen
        // itself.
        Intent mainIntent = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        Intent details = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AlertDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the feed id, not the identifier the notification sent.
        assertEquals(id, details.getStringExtra("alertId"));

        ActivityController<AlertDetailsActivity> shown = Robolectric.buildActivity(AlertDetailsActivity.class, details).setup();
        shadowOf(getMainLooper()).idle();
        // The title shown is the entry's English event name.
        assertEquals(entry.get("event_en").getAsString(), ((TextView) shown.get().findViewById(R.id.title)).getText().toString());
        shown.pause().stop().destroy();
        main.pause().stop().destroy();
    }
}
