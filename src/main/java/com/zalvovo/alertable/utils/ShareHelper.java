/*
 * Builds a plain-text share of an alert and hands it to the system chooser. When a screenshot is
 * given, it is first written to the app cache and attached as a content URI. The attached image
 * changes the MIME type but keeps the text extras.
 */
package com.zalvovo.alertable.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.CapResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareHelper {

    static final String FILE_PROVIDER_AUTHORITY = "com.zalvovo.alertable.fileprovider";

    /**
     * Opens a share chooser with the alert's text (event, place, headline, issuer, web link) and,
     * when there is one, the screenshot as a PNG shared through the FileProvider.
     */
    public static void share(Activity activity, AlertsResponse.Alert alert, CapResponse.CapInfo info, String locationName, Bitmap screenshot) {
        StringBuilder text = new StringBuilder(StringUtils.capitalizeWords(alert.getEvent()));
        // locationName must be non-null; an empty one leaves out the " - place" part.
        if (!locationName.isEmpty()) {
            text.append(" - ").append(locationName);
        }
        if (info.headline != null) {
            text.append('\n').append(info.headline);
        }
        // The sender prefix is taken in the alert's own language, not the device's.
        text.append('\n').append(StringUtils.getLocalizedString(activity, alert.getAlertLanguage(), R.string.sender_prefix))
                .append(' ').append(alert.getAuthor());
        if (alert.getHtmlLink() != null) {
            text.append('\n').append(alert.getHtmlLink());
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, StringUtils.capitalizeWords(alert.getEvent()));
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        intent.setType("text/plain");

        // When writing the image fails, the share goes out as text only.
        Uri imageUri = screenshot != null ? saveImage(activity, screenshot) : null;
        if (imageUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.setType("image/png");
            // Only this flag gives the receiving app read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_chooser_title)));
    }

    private static Uri saveImage(Activity activity, Bitmap bitmap) {
        File directory = new File(activity.getCacheDir(), "shared_images");
        directory.mkdirs();
        // One fixed file name, so each share overwrites the previous screenshot.
        File file = new File(directory, "alert.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A directory that could not be created also ends up here, since FileOutputStream then
            // throws.
            e.printStackTrace();
            return null;
        }
        // The authority must match the FileProvider declared for the app, and the cache subfolder
        // must be among its configured paths, or getUriForFile throws.
        return FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
    }
}
