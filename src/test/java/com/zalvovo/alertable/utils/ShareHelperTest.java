/*
 * Checks ShareHelper.share without a screenshot. The started intent wraps, under EXTRA_INTENT, a
 * text/plain send intent with no stream. Its text holds the event, place, issuer and link on
 * separate lines.
 */
package com.zalvovo.alertable.utils;

import android.app.Activity;
import android.content.Intent;

import com.squareup.moshi.Moshi;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.CapResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    @Test
    public void withoutAScreenshotOnlyTheTextIsShared() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertsResponse.Alert alert = new Moshi.Builder().build().adapter(AlertsResponse.Alert.class).fromJson(
                "{\"event_en\":\"flood\",\"author_en\":\"City of Calgary\",\"html_link\":\"https://alerts.warnhub.example/a\"}");
        // Null as the last argument is the no-screenshot case, and the CapInfo is empty.
        ShareHelper.share(activity, alert, new CapResponse.CapInfo(), "Calgary, Alberta", null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // Worked example: event_en flood becomes Flood, joined by a dash to the place given to
        // share. Then comes Issued by plus author_en, and last html_link.
        assertEquals("Flood - Calgary, Alberta\nIssued by City of Calgary\nhttps://alerts.warnhub.example/a", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    }
}
