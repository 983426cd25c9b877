/*
 * Maps an alert's event code, severity and state to drawable and colour resources. Alert icons are
 * looked up by name at run time through the package's resources, so an event code gets its own
 * icon as soon as a drawable with the matching name exists.
 */
package com.zalvovo.alertable.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.AlertsResponse;

/**
 * Picks alert icons, colours and epicentre images. Icon names follow the notifications:
 * "<code>_<critical|advisory>[_cancel]", "a" before "911service", "other_..." when missing.
 */
public class ImageMapper {

    public static int getAlertResourceId(Context context, String eventCode, boolean isCritical, boolean isActive) {
        String code = eventCode.toLowerCase();
        if (code.equals("admin")) {
            // Admin messages ignore isCritical: one icon while active, another once cancelled.
            return isActive ? R.drawable.admin_message : R.drawable.admin_advisory_cancel;
        }
        String level = isCritical ? "critical" : "advisory";
        String activeText = isActive ? "" : "_cancel";
        // E.g. "Tornado", critical and ended gives "tornado_critical_cancel"; 911service, not
        // critical and active gives "911service_advisory", which then becomes
        // "a911service_advisory".
        String name = String.format("%s_%s%s", code, level, activeText);
        if (code.equals("911service")) {
            name = "a" + name;
        }
        int drawableId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, and the generic "other_" icon of the same
        // level and state is then used; 0 comes back if that one is missing too.
        if (drawableId == 0) {
            drawableId = context.getResources().getIdentifier(String.format("other_%s%s", level, activeText), "drawable", context.getPackageName());
        }
        return drawableId;
    }

    /**
     * Ended alerts grey, system and test messages blue, critical red, other alerts amber.
     */
    public static int getAlertImageBackgroundColor(Context context, AlertsResponse.Alert alert) {
        int colorId;
        // The ended check comes first, so an ended system message is grey, not blue.
        if (!alert.isActive()) {
            colorId = R.color.alertEndedColor;
        } else if (alert.isAdminMessage()) {
            colorId = R.color.alertSystemColor;
        } else if (alert.isCritical()) {
            colorId = R.color.alertCriticalColor;
        } else {
            colorId = R.color.alertAdvisoryColor;
        }
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * A raster image, as map ground overlays need.
     */
    public static int getEpicenterResource(Context context, boolean isCritical, boolean isActive) {
        if (!isActive) {
            return R.drawable.epicenter_ended;
        }
        return isCritical ? R.drawable.epicenter_critical : R.drawable.epicenter_advisory;
    }
}
