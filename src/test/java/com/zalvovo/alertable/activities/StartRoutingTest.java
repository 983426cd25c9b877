/*
 * Checks where the loading screen sends the user: onboarding on the first run, the main screen on
 * later runs, and settings when the launch intent asks for it. setUp clears the PrefsManager
 * singleton and points the app at a stub server that serves files from stubs/server/data. launch
 * builds the loading activity with the given intent, asserts that it finished, and returns the
 * activity it started. The main controller is kept in a field so tearDown can destroy it.
 */
package com.zalvovo.alertable.activities;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zalvovo.alertable.fragments.AlertsListFragment;
import com.zalvovo.alertable.fragments.AlertsMapFragment;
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

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    private AlertServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Clearing the static instance makes getInstance build a new manager, so onboarding state
        // saved by another test does not carry over.
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        server = AlertServer.start(0, new File("stubs/server/data"));
        System.setProperty("alertable.server", server.url());
    }

    @After
    public void tearDown() {
        // Stopped, so its fragments leave the event bus.
        if (main != null) main.pause().stop().destroy();
        server.stop();
    }

    private Intent launch(Intent intent) {
        Activity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        assertTrue(loading.isFinishing());
        return shadowOf(loading).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void firstRunOpensOnboarding() {
        assertOpens(OnBoardingActivity.class, launch(new Intent()));
    }

    @Test
    public void laterRunOpensMainScreenOnTheList() {
        PrefsManager.getInstance().saveOnboardingComplete(true);
        Intent next = launch(new Intent());
        assertOpens(MainActivity.class, next);

        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Draining the looper commits the fragment transactions, so the resumed state read below
        // is final.
        shadowOf(getMainLooper()).idle();
        boolean listShown = false;
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            // The list fragment must be resumed and the map fragment must not be, which shows that
            // the list opens first.
            if (fragment instanceof AlertsListFragment) listShown = fragment.isResumed();
            if (fragment instanceof AlertsMapFragment) assertFalse(fragment.isResumed());
        }
        assertTrue(listShown);
        assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void goToSettingsOpensSettings() {
        PrefsManager.getInstance().saveOnboardingComplete(true);
        Intent next = launch(new Intent().putExtra("goToSettings", true));
        assertOpens(MainActivity.class, next);

        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        assertOpens(SettingsActivity.class, settings);
        assertFalse(settings.hasExtra(SettingsActivity.ALERT_FILTERS));

        // From an advisory's details, to the running main screen: Settings goes on to the filters.
        main.newIntent(new Intent().putExtra("goToSettings", true).putExtra("goToAlertFilters", true));
        settings = shadowOf(main.get()).getNextStartedActivity();
        assertOpens(SettingsActivity.class, settings);
        assertTrue(settings.hasExtra(SettingsActivity.ALERT_FILTERS));
    }
}
