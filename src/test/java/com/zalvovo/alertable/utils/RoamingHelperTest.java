/*
 * Checks RoamingHelper against home and location geocodes saved in PrefsManager. The user counts
 * as roaming only with follow-me on, the roaming notification is posted once, and alert areas are
 * tested against the home province.
 */
package com.zalvovo.alertable.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.zalvovo.alertable.managers.AlertsManagerTest;
import com.zalvovo.alertable.managers.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoamingHelperTest {

    @Test
    public void roamingOutsideTheHomeProvinceIsToldOnce() throws Exception {
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        PrefsManager prefs = PrefsManager.getInstance();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        prefs.saveGeocodes(Arrays.asList(3506008, 2481017));
        prefs.saveLocationGeocodes(Arrays.asList("4806016"));
        // Follow-me is still off, so the saved location geocode alone does not make the user
        // roaming.
        assertFalse(RoamingHelper.userIsRoaming());

        prefs.saveFollowMe(true);
        assertTrue(RoamingHelper.userIsRoaming());
        assertEquals(1, shadowOf(notifications).size());
        // An area listing only the current location geocode is outside the home province, while
        // adding 2466023 places it inside.
        assertFalse(RoamingHelper.inHomeProvince(AlertsManagerTest.parse("{\"area\":[{\"geocode\":[\"4806016\"]}]}")));
        assertTrue(RoamingHelper.inHomeProvince(AlertsManagerTest.parse("{\"area\":[{\"geocode\":[\"4806016\",\"2466023\"]}]}")));

        // With the notification dismissed, updating again at the same location posts nothing,
        // because it was already shown once.
        notifications.cancelAll();
        RoamingHelper.updateRoamingStatus();
        assertEquals(0, shadowOf(notifications).size());

        // With the location geocode set to 3520005, updating clears the shown flag.
        prefs.saveLocationGeocodes(Arrays.asList("3520005"));
        RoamingHelper.updateRoamingStatus();
        assertFalse(prefs.getRoamingNotificationShown());
    }
}
