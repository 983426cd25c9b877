package com.zalvovo.alertable.activities;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.zalvovo.alertable.R;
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
    public void lostConnectionIsPostedAndShowsTheOfflineSnackbar() throws Exception {
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        AlertServer server = AlertServer.start(0, new File("stubs/server/data"));
        System.setProperty("alertable.server", server.url());
        PrefsManager.getInstance().saveOnboardingComplete(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(getMainLooper()).idle();
        // A broadcast without a change posts nothing, so the list does not fetch again.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(1, server.requests().stream().filter(r -> r.path.endsWith("feed.json")).count());

        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        TextView text = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(main.getString(R.string.no_connection_message), text.getText().toString());
        controller.pause().stop().destroy();
        server.stop();
    }
}
