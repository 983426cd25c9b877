/*
 * Checks the FAQ screen: it loads the FAQ address into its web view, and the web view client's
 * page callbacks, called directly here, show and hide the spinner. Links within the FAQ page stay
 * in the web view; others go to a view intent. The feedback button opens an e-mail chooser whose
 * body holds device details.
 */
package com.zalvovo.alertable.activities;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.ApiManager;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The FAQ page, its links and the feedback e-mail. */
@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {

    @Test
    public void loadsFaqKeepsSamePageLinksAndSendsFeedback() {
        FAQActivity activity = Robolectric.buildActivity(FAQActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        View spinner = activity.findViewById(R.id.spinner);
        String faq = Globals.getFaqUrl();
        // The first load is the address Globals.getFaqUrl returns.
        assertEquals(faq, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, faq, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        client.onPageFinished(web, faq);
        assertEquals(View.GONE, spinner.getVisibility());

        // A fragment of the FAQ page returns false, so the web view loads it itself and no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, faq + "#contact"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        String other = "https://www.warnhub.example/en/about/";
        // Any other address returns true and is handed to an ACTION_VIEW intent carrying that
        // address.
        assertTrue(client.shouldOverrideUrlLoading(web, other));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(other, view.getDataString());
        // A link that no installed app opens leaves the page as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@warnhub.example"));
        // Turned back off so the feedback chooser below can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        activity.findViewById(R.id.feedback_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(activity.getString(R.string.faq_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body must include the API user agent, the Android release, the device model and the
        // Firebase token, so feedback can be traced to a device.
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        for (String part : new String[]{ApiManager.getUserAgentString(), "Android version " + Build.VERSION.RELEASE,
                "Model " + Build.MODEL, FirebaseInstanceId.getInstance().getToken()}) {
            assertTrue(part, body.contains(part));
        }
    }
}
