/*
 * Opens an email composer, through a chooser, addressed to the missing-alert address, with a
 * localized subject and an HTML body filled with device details: user agent, Android release,
 * model and the Firebase token.
 */
package com.zalvovo.alertable.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.ApiManager;
import com.google.firebase.iid.FirebaseInstanceId;

public class EmailHelper {
    public static void openEmailIntent(Context context, int subjectResource, int emailBodyResource) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // An ACTION_SENDTO intent with a bare mailto: URI limits the handlers offered to email
        // apps.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL,  new String[] { Globals.getMissingAlertEmail() });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(subjectResource));
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getEmailBodyString(context, emailBodyResource)));

        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.missing_alert_email_chooser)));
    }

    private static String getEmailBodyString(Context context, int emailBodyResource) {
        String body = context.getString(emailBodyResource);

        // The body resource needs four string placeholders, filled in order as user agent, Android
        // version, model and token; fewer arguments than placeholders throws, and a null token
        // becomes the text null.
        return String.format(
                body,
                ApiManager.getUserAgentString(),
                "Android version " + Build.VERSION.RELEASE,
                "Model " + Build.MODEL,
                FirebaseInstanceId.getInstance().getToken() + getRoamingStatus()
        );
    }

    private static String getRoamingStatus() {
        return "";
    }
}
