/*
 * Checks that a connectivity broadcast with no change in the connection does not make the main
 * screen fetch the feed again. The main screen is started against a stub server, the broadcast is
 * sent, and after a pause the server must have served the feed once.
 */
package com.zalvovo.alertable.activities;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.stubserver.AlertServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void aBroadcastWithoutAChangePostsNothing() throws Exception {
        // Clears the prefs singleton so onboarding state from another test cannot carry over.
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        AlertServer server = AlertServer.start(0, new File("stubs/server/data"));
        System.setProperty("alertable.server", server.url());
        PrefsManager.getInstance().saveOnboardingComplete(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        // Else the list would fetch again on every connectivity broadcast (a change is tested with the list).
        controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        // The pause lets a fetch the broadcast might start reach the server before the count.
        Thread.sleep(300);
        // The one request is the screen's initial load.
        assertEquals(1, server.requests().stream().filter(r -> r.path.endsWith("feed.json")).count());
        controller.pause().stop().destroy();
        server.stop();
    }
}
