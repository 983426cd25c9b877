/*
 * Builds and posts the app's Android notifications and shows the dialogs that send the user to
 * notification, data and Do Not Disturb settings. showNotification is the main path: it queues a
 * receipt upload, picks a channel, LED colour and sound from severity, admin status and sound
 * preferences, composes localized text and a per-event large icon, then posts by one of three
 * routes. One route plays a tone through MediaPlayer at raised volume and restores the saved
 * levels when the tone ends. Alert notification ids come from a persistent counter in
 * PrefsManager, which clearAllAlertNotifications counts through to cancel them. On Android O and
 * later createNotificationChannels must have run first, since alerts, areNotificationsEnabled and
 * the foreground notification rely on the channels it creates.
 */
package com.zalvovo.alertable.fcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.activities.LoadingActivity;
import com.zalvovo.alertable.managers.AlertsManager;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.utils.StringUtils;
import com.zalvovo.alertable.utils.htmltags.ImageUtils;
import com.zalvovo.alertable.workers.NotificationReceiptWorker;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;

import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * All members are static. The only mutable state is the tone counter and the saved audio levels
 * below, which every priority-tone playback shares.
 */
public class NotificationHelper {

    /**
     * Channel ids used both by createNotificationChannels and when posting. On Android O and later
     * a channel's sound, vibration and importance are fixed once created, and
     * createNotificationChannel on an existing id updates only its name and description. Different
     * channel behaviour therefore needs a different id.
     */
    private static final String criticalChannelId = "notification_channel_13";
    private static final String advisoryChannelId = "notification_channel_14";
    private static final String welcomeChannelId = "notification_channel_10";
    private static final String roamingChannelId = "notification_channel_16";
    private static final String priorityCriticalChannelId = "notification_channel_17";
    private static final String advisoryNoSoundChannelId = "notification_channel_18";
    private static final String adminChannelId = "notification_channel_15";

    /**
     * Ids deleted on every run of createNotificationChannels, before the current channels are
     * created.
     */
    private static final String[] oldChannelIds = {
            "notification_channel_0",
            "notification_channel_1",
            "notification_channel_2",
            "notification_channel_3",
            "notification_channel_4",
            "notification_channel_5",
            "notification_channel_6",
            "notification_channel_7",
            "notification_channel_8",
            "notification_channel_9",
            "notification_channel_11",
            "notification_channel_12"
    };

    /**
     * Fixed ids, so a repeated welcome or roaming notification replaces the earlier one instead of
     * stacking. clearAllAlertNotifications cancels them only once the alert counter has reached
     * these values.
     */
    private static final int WELCOME_NOTIFICATION_ID = 999;
    private static final int ROAMING_NOTIFICATION_ID = 888;

    /**
     * Android reads this as alternating wait and vibrate times in milliseconds, starting with a
     * wait: 100 off, 200 on, 100 off, 400 on, 100 off, 200 on, for 1100 ms in total.
     */
    private static final long[] VIBRATION_PATTERN = {100, 200, 100, 400, 100, 200};

    /**
     * Matched with contains, not equals, so any preferred-language string that contains "fr"
     * selects the French texts.
     */
    private static final String ENGLISH = "en";
    private static final String FRENCH = "fr";

    /**
     * Priority tones still playing, and the levels saved before the first of them raised the
     * volume. Overlapping tones keep those levels, and the last one to end puts them back.
     */
    private static int playingTones = 0;
    private static int savedMusicVolume;
    private static int savedNotificationVolume;
    private static int savedRingerMode;

    // Shows FCM Notification/alert
    public static void showNotification(final Context context,
                                        String alertId,
                                        String incidentsId,
                                        String titleEnglish,
                                        String titleFr,
                                        String subtitle,
                                        Boolean severe,
                                        String timeStamp,
                                        Boolean wirelessDelivery,
                                        String status,
                                        String footerEnglish,
                                        String footerFrench,
                                        String senderEnglish,
                                        String senderFrench,
                                        String eventCode,
                                        String language,
                                        String alertType,
                                        String matchedGeocode,
                                        Boolean feedback) {
        
        // Enqueue notification receipt worker
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The receipt is enqueued before any notification is built, so the work request exists
        // even if building or posting later throws. WorkManager holds it until the CONNECTED
        // constraint is met.
        Data.Builder inputData = new Data.Builder();

        // getToken returns null when no token has been issued yet, and that null is passed to the
        // worker unchanged.
        inputData.putString("reg_id", FirebaseInstanceId.getInstance().getToken());
        inputData.putString("alert_id", alertId);

        OneTimeWorkRequest receiptWorker = new OneTimeWorkRequest.Builder(NotificationReceiptWorker.class)
                .setInputData(inputData.build())
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance().enqueue(receiptWorker);

        // The comparison is case-insensitive, and a null event code counts as non-admin. Admin
        // status changes channel and sound only for non-severe alerts.
        boolean isAdmin = (eventCode != null && eventCode.equalsIgnoreCase("admin"));

        int ledColour = Color.YELLOW;

        String channelId = advisoryChannelId;

        boolean vibrate = true;

        Uri soundUri = null;

        // Four outcomes. Severe with priority sound uses the silent priority channel, because its
        // tone is played by MediaPlayer further down. Non-severe admin uses the admin channel with
        // the advisory sound. Other non-severe alerts use the advisory channel and its sound, or
        // the no-sound channel without vibration when the advisory sound preference is off. Severe
        // without priority sound uses the critical channel and the beep. severe must not be null,
        // since it is unboxed here.
        if (severe && (PrefsManager.getInstance().getPrioritySound())) {
            soundUri = null;
            ledColour = Color.RED;
            channelId = priorityCriticalChannelId;
        } else if (!severe) {

            if (isAdmin) {
                ledColour = Color.GREEN;
                channelId = adminChannelId;
                soundUri = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.advisory);
            } else if (PrefsManager.getInstance().getAdvisorySoundPreference()) {
                channelId = advisoryChannelId;
                soundUri = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.advisory);
            } else {
                // With vibrate false the builder sets no pattern. On O and later, however, the
                // no-sound channel still vibrates with its own pattern.
                vibrate = false;
                channelId = advisoryNoSoundChannelId;
            }

        } else {
            ledColour = Color.RED;
            channelId = criticalChannelId;
            soundUri = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.beep_beep_beep);
        }

        String title;

        // A null result becomes "other", which is also the prefix of the fallback icon name below.
        String correctedEventCode = AlertsManager.correctEventCode(eventCode, titleEnglish);
        if (correctedEventCode == null) {
            correctedEventCode = "other";
        }

        String content;

        String testAlertFooter = null;

        String sender;

        title = titleEnglish;
        // content is the subtitle whichever language is chosen. It is used only in the
        // status-line-only case further down.
        content = subtitle;

        String preferredLanguage = Globals.getPreferredLanguage();

        // Example: with preferred language "fr", a language field of "en-CA,fr-CA" keeps French,
        // "en-CA" falls back to English, and a null field falls back to English.
        if (language == null || !language.toLowerCase().contains(preferredLanguage)) {
            preferredLanguage = ENGLISH;
        }

        // Only the title, footer and sender come in two versions. The status, sender prefix and
        // labels follow preferredLanguage through getLocalizedString.
        if (preferredLanguage.contains(FRENCH)) {
            title = titleFr;
            testAlertFooter = footerFrench;
            sender = senderFrench;
        } else {
            testAlertFooter = footerEnglish;
            sender = senderEnglish;
        }

        String timestampString = "";

        // timeStamp must be ISO zoned date-time text with an offset. Otherwise parse throws
        // DateTimeParseException and nothing is posted. The instant is shown in the device's zone,
        // using the localized pattern and the chosen language's locale.
        if (timeStamp != null) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(StringUtils.getLocalizedString(context, preferredLanguage, R.string.alert_date_format));
            formatter = formatter.withZone(ZoneId.systemDefault()).withLocale(new Locale(preferredLanguage));
            timestampString = formatter.format(DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(timeStamp));
        }

        // "ended" and "cancel" map to the cancelled text and "update" maps to the updated text.
        // Any other status, including null, keeps the issued text.
        String statusString = StringUtils.getLocalizedString(context, preferredLanguage, R.string.issued);

        if (status != null) {
            if (status.equalsIgnoreCase("ended") || status.equalsIgnoreCase("cancel")) {
                statusString = StringUtils.getLocalizedString(context, preferredLanguage, R.string.cancelled);
            } else if (status.equalsIgnoreCase("update")) {
                statusString = StringUtils.getLocalizedString(context, preferredLanguage, R.string.updated);
            }
        }

        String senderText;

        // A null sender leaves the second line empty instead of showing the prefix alone.
        if (sender != null) {

            String senderHeader = StringUtils.getLocalizedString(context, preferredLanguage, R.string.sender_prefix);

            senderText = String.format("%s %s", senderHeader, sender);
        } else {
            senderText = "";
        }

        // Final layout, top to bottom: footer, "status timestamp", sender line, wireless label,
        // feedback label. Each optional part is added by one of the steps below.
        String bigText = String.format("%s %s\n%s", statusString, timestampString, senderText);

        // add wireless label, if wireless alert
        if (wirelessDelivery) {
            bigText = String.format("%s\n%s", bigText, StringUtils.getLocalizedString(context, preferredLanguage, R.string.wireless_label).toUpperCase());
        }

        // add footer text, if applicable
        if (testAlertFooter != null) {
            bigText = String.format("%s\n%s", testAlertFooter, bigText);
        }

        // add feedback label, if appliable
        if (feedback) {
            bigText = String.format("%s\n%s", bigText, StringUtils.getLocalizedString(context, preferredLanguage, R.string.feedback_label).toUpperCase());
        }

        // if only the status line is present, use the subtitle as the notification content
        if (bigText.trim().equals(statusString) && content != null && !content.isEmpty()) {
            bigText = content;
        }

        int iconId = -1;

        // Admin icons ignore alertType. Only status "cancel" picks the cancel icon here, while the
        // non-admin path treats "ended" as cancelled too.
        if (isAdmin) {

            if (status != null && status.equalsIgnoreCase("cancel")) {
                iconId = R.drawable.admin_advisory_cancel; // cancelled admin alert
            } else {
                iconId = R.drawable.admin_message; // admin alert
            }

        } else {

            if(alertType == null || alertType.equalsIgnoreCase("information")) {
                // default to advisory if alert type is not populated or is informational
                alertType = "advisory";
            }

            String activeText = "";
            if (status != null && (status.equalsIgnoreCase("ended") || status.equalsIgnoreCase("cancel"))) {
                activeText = "_cancel";
            }

            // Example: eventCode "fire", alertType "warning" and status "ended" give
            // "fire_warning_cancel". alertType keeps its case, and getIdentifier matches names
            // exactly.
            String drawableString = String.format("%s_%s%s", correctedEventCode.toLowerCase(), alertType, activeText);

            // Android resource names cannot begin with a digit, so this event's drawables carry a
            // leading "a".
            if (correctedEventCode.toLowerCase().equals("911service")) {
                drawableString = String.format("a%s", drawableString);
            }

            // getIdentifier returns 0 when no drawable has that name. That triggers the "other"
            // fallback, and a second 0 is kept as iconId.
            int drawableId = context.getResources().getIdentifier(drawableString, "drawable", context.getPackageName());

            if (drawableId == 0) {
                // default to 'other' if the correct drawable is not located
                drawableString = String.format("%s_%s%s", "other", alertType, activeText);
                drawableId = context.getResources().getIdentifier(drawableString, "drawable", context.getPackageName());
            }

            iconId = drawableId;
        }

        // Construct notification
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(bigText);

        // PRIORITY_MAX, setLights and setVibrate take effect before Android O. From O on, the
        // channel's importance, light and vibration settings take over. The lights blink 500 ms on
        // and 3000 ms off.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setColor(context.getResources().getColor(R.color.notificationAccent))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(bigText)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId))
                .setStyle(bigTextStyle)
                .setLights(ledColour, 500, 3000);

        if (vibrate) {
            notificationBuilder.setVibrate(VIBRATION_PATTERN);
        }

        // May be overridden again in the WPA branch below, which is why the builder is created
        // without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
        }

        // One counter value is both the notification id and the PendingIntent request code. Each
        // alert therefore gets its own notification and its own PendingIntent, and
        // FLAG_CANCEL_CURRENT never replaces an earlier alert's intent or extras.
        int notificationId = getID();

        Intent intent = new Intent(context, LoadingActivity.class);

        // alertId must not be null. The trimmed value is used both here and in the WPA comparison
        // below.
        intent.putExtra("alertId", alertId.trim());

        if (incidentsId != null) {
            intent.putExtra("incidentsId", incidentsId.trim());
        }

        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context
        // such as a messaging service.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        notificationBuilder.setContentIntent(pendingIntent);

        // Three posting routes, tested in order. A match with the stored WPA alert id wins even
        // over a severe alert with priority sound. Next comes severe with priority sound. Every
        // other alert takes the last route.
        String wpaAlert = PrefsManager.getInstance().getWpaAlert();

        // The channel is switched to advisory or no-sound according to the preference. The LED
        // colour and vibration chosen earlier are kept. setSound is not called here, so before O
        // this notification gets no custom sound.
        if (alertId.trim().equalsIgnoreCase(wpaAlert)) {
            // Alert matches the stored WPA alert; use advisory channel and post notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                if (PrefsManager.getInstance().getAdvisorySoundPreference()) {
                    notificationBuilder.setChannelId(advisoryChannelId);
                } else {
                    notificationBuilder.setChannelId(advisoryNoSoundChannelId);
                }

            }
            postNotification(context, notificationBuilder, notificationId);
        } else if (PrefsManager.getInstance().getPrioritySound() && severe) {
            // User has priority sound enabled; raise volumes and play custom alert sound via media player, then post notification.

            // Add notification action to go to settings (so user can turn off critical alert sound setting)
            Intent changePrioritySoundIntent = new Intent(context, LoadingActivity.class);
            changePrioritySoundIntent.putExtra("goToSettings", true);
            changePrioritySoundIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            changePrioritySoundIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Takes a second counter value as the request code, so each priority alert advances
            // the counter by two. The second value is never used as a notification id.
            PendingIntent changePrioritySoundPendingIntent = PendingIntent.getActivity(context, getID(), changePrioritySoundIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            // Icon 0 gives the action no icon. Tapping it opens LoadingActivity with goToSettings
            // set.
            notificationBuilder.addAction(new NotificationCompat.Action(0, StringUtils.getLocalizedString(context, preferredLanguage, R.string.change_priority_sound),
                    changePrioritySoundPendingIntent));

            // MediaPlayer.create returns null when the resource cannot be prepared. setVolume then
            // throws a NullPointerException inside the try, and the catch block restores the
            // levels before posting continues.
            final MediaPlayer mp = MediaPlayer.create(context, R.raw.alert_tone);

            final AudioManager myAudioMgr;
            myAudioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Levels are read before the volume is forced to maximum. The first of overlapping
            // tones saves them so that onCompletion or the catch block can put them back. The 0
            // fallbacks are never written back, since every restore checks myAudioMgr first.
            int notificationVolume;
            int musicVolume;
            int ringerMode;

            if (myAudioMgr != null) {
                musicVolume = myAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            } else {
                musicVolume = 0;
            }

            if (myAudioMgr != null) {
                notificationVolume = myAudioMgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            } else {
                notificationVolume = 0;
            }

            if (myAudioMgr != null) {
                ringerMode = myAudioMgr.getRingerMode();
            } else {
                ringerMode = 0;
            }

            if (myAudioMgr != null) {
                // Example: tone A starts with music at 5, saves 5 and raises music to the maximum.
                // Tone B starts before A ends and reads the maximum, but the counter is already 1,
                // so it saves nothing. A ends and the counter drops to 1 with no restore. B ends,
                // the counter reaches 0, and music returns to 5.
                if (playingTones++ == 0) {
                    savedMusicVolume = musicVolume;
                    savedNotificationVolume = notificationVolume;
                    savedRingerMode = ringerMode;
                }
                // Normal ringer mode keeps silent or vibrate mode from muting the notification
                // stream. Flag 0 changes the volumes without showing the volume panel.
                myAudioMgr.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                myAudioMgr.setStreamVolume(AudioManager.STREAM_NOTIFICATION, myAudioMgr.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
                myAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, myAudioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            }

            try {
                // Set media player to max volume
                mp.setVolume(1.0f, 1.0f);

                // Set listener for when sound finishes playing to restore settings
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    // Runs once the tone finishes. Levels come back only when this is the last
                    // tone still playing, and the player is released in every case.
                    public void onCompletion(MediaPlayer mp) {

                        if (myAudioMgr != null) {
                            if (--playingTones == 0) {
                                myAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
                                myAudioMgr.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedNotificationVolume, 0);
                                myAudioMgr.setRingerMode(savedRingerMode);
                            }
                            Log.d("NotificationHelper", "Restoring ringer settings");
                        } else {
                            Log.d("NotificationHelper", "Could not restore ringer settings, AudioManager was null");
                        }

                        // Release the mediaplayer
                        mp.release();
                    }
                });

                // Play the sound
                mp.start();

            } catch (Exception e) {

                // Any exception from setVolume, setOnCompletionListener or start lands here. The
                // counter is decremented as if the tone had ended, so a failed start does not keep
                // the raised levels.
                if (myAudioMgr != null) {
                    if (--playingTones == 0) {
                        myAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
                        myAudioMgr.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedNotificationVolume, 0);
                        myAudioMgr.setRingerMode(savedRingerMode);
                    }
                    Log.d("NotificationHelper", "Error during playback, restoring ringer settings");
                }

                e.printStackTrace();
            }

            // Post notification immediately (will not play sound, sound is played via media player)
            postNotification(context, notificationBuilder, notificationId);

        } else {
            // Before O, soundUri plays with the notification, and null means no sound. From O on,
            // the channel's sound plays instead.
            notificationBuilder.setSound(soundUri);
            postNotification(context, notificationBuilder, notificationId);
        }
    }

    /**
     * The notification is built only at posting time, so channel, sound and action changes made on
     * the builder before this call are included. Nothing is posted when the system service is
     * unavailable.
     */
    private static void postNotification(Context context, NotificationCompat.Builder builder, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Does nothing below Android O. Each call deletes the legacy ids and re-submits the five
     * current channels. For ids that already exist, only the name and description change.
     */
    public static void createNotificationChannels(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Example: API 26 uses USAGE_MEDIA and API 27 and later use
            // USAGE_NOTIFICATION_RINGTONE. The welcome and roaming channels choose this value
            // differently.
            int audioUsage = (Build.VERSION.SDK_INT == Build.VERSION_CODES.O ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_NOTIFICATION_RINGTONE);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(audioUsage)
                    .build();

            // Priority Critical Channel

            NotificationChannel priorityCriticalChannel = new NotificationChannel(priorityCriticalChannelId,
                    context.getString(R.string.priority_critical_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            priorityCriticalChannel.setDescription(context.getString(R.string.critical_channel_description));
            priorityCriticalChannel.enableLights(true);
            priorityCriticalChannel.setLightColor(Color.RED);
            priorityCriticalChannel.enableVibration(true);
            priorityCriticalChannel.setVibrationPattern(VIBRATION_PATTERN);
            // No channel sound, because showNotification plays this channel's tone through
            // MediaPlayer.
            priorityCriticalChannel.setSound(null, null);

            // Critical Channel

            NotificationChannel criticalChannel = new NotificationChannel(criticalChannelId,
            context.getString(R.string.critical_channel_name),
            NotificationManager.IMPORTANCE_HIGH);
            criticalChannel.setDescription(context.getString(R.string.critical_channel_description));
            criticalChannel.enableLights(true);
            criticalChannel.setLightColor(Color.RED);
            criticalChannel.enableVibration(true);
            criticalChannel.setVibrationPattern(VIBRATION_PATTERN);
            // The critical channel's beep uses the usage chosen above, so on API 26 it follows the
            // media volume.
            criticalChannel.setSound(Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.beep_beep_beep), audioAttributes);

            // Admin Channel

            NotificationChannel adminChannel = new NotificationChannel(adminChannelId,
                    context.getString(R.string.admin_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            adminChannel.setDescription(context.getString(R.string.admin_channel_description));
            adminChannel.enableLights(true);
            adminChannel.setLightColor(Color.GREEN);
            adminChannel.enableVibration(true);
            adminChannel.setVibrationPattern(VIBRATION_PATTERN);
            adminChannel.setSound(Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.advisory), audioAttributes);

            // Advisory Channel

            NotificationChannel advisoryChannel = new NotificationChannel(advisoryChannelId,
                    context.getString(R.string.advisory_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            advisoryChannel.setDescription(context.getString(R.string.advisory_channel_description));
            advisoryChannel.enableLights(true);
            advisoryChannel.setLightColor(Color.YELLOW);
            advisoryChannel.enableVibration(true);
            advisoryChannel.setVibrationPattern(VIBRATION_PATTERN);
            advisoryChannel.setSound(Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.advisory), audioAttributes);

            // Advisory No Sound Channel

            NotificationChannel advisoryNoSoundChannel = new NotificationChannel(advisoryNoSoundChannelId,
                    context.getString(R.string.silent_advisory_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            advisoryNoSoundChannel.setDescription(context.getString(R.string.advisory_channel_description));
            advisoryNoSoundChannel.enableLights(true);
            advisoryNoSoundChannel.setLightColor(Color.YELLOW);
            advisoryNoSoundChannel.enableVibration(true);
            advisoryNoSoundChannel.setVibrationPattern(VIBRATION_PATTERN);
            // Silent, but the channel still vibrates and lights, unlike the builder path that
            // skips vibration.
            advisoryNoSoundChannel.setSound(null, null);

            // Create channels if possible

            if (notificationManager != null) {

                // Delete legacy notification channels

                for (String id : oldChannelIds) {
                    // Runs before creation, so a legacy channel and its current replacement never
                    // exist together after this call.
                    notificationManager.deleteNotificationChannel(id);
                }

                // Create/update notification channels

                notificationManager.createNotificationChannel(priorityCriticalChannel);
                notificationManager.createNotificationChannel(criticalChannel);
                notificationManager.createNotificationChannel(adminChannel);
                notificationManager.createNotificationChannel(advisoryChannel);
                notificationManager.createNotificationChannel(advisoryNoSoundChannel);
            }
        }
    }

    /**
     * Every notification id and request code in showNotification comes from here. That is what
     * lets clearAllAlertNotifications find the alert notifications by counting up to the stored
     * index.
     */
    private static int getID() {
        return PrefsManager.getInstance().incrementAlertNotificationIndex();
    }

    public static void clearAllAlertNotifications(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {

            // Cancels every id from 0 up to and including the stored index. For example, index 5
            // cancels ids 0 to 5, and cancelling an id with no notification has no effect.
            for (int i = 0; i <= PrefsManager.getInstance().getAlertNotificationIndex(); i++) {
                PrefsManager.getInstance().getAlertNotificationIndex();
                notificationManager.cancel(i);
            }

            // The counter restarts only after the loop, and only when the manager was available,
            // so no posted id is skipped.
            PrefsManager.getInstance().clearAlertNotificationIndex();
        }
    }

    /**
     * True only when notifications are enabled for the app and, on O and later, the critical
     * channel is not set to IMPORTANCE_NONE.
     */
    public static boolean areNotificationsEnabled(Context context) {

        Boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

        // Also check channels for oreo+
        if (notificationsEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // The critical channel must already exist, since its importance is read without a
                // null check. createNotificationChannels creates it.
                NotificationChannel criticalChannel = notificationManager.getNotificationChannel(criticalChannelId);
                // Check importance of just one channel, they shouldn't get out of whack.
                notificationsEnabled = (criticalChannel.getImportance() != NotificationManager.IMPORTANCE_NONE);
            }

        }

        return notificationsEnabled;
    }

    public static boolean isDoNotDisturbAccessGranted(Context context) {

        // Stays true below Android N and when the system service is unavailable.
        boolean doNotDisturbAccessGranted = true;

        // 'Do not disturb' access is only checked on API >= 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null && !nm.isNotificationPolicyAccessGranted()) {
                doNotDisturbAccessGranted = false;
            }
        }

        return doNotDisturbAccessGranted;
    }

    /**
     * innerContext must be able to show a dialog, such as an Activity. The button starts settings
     * from the application context instead.
     */
    public static void showEnableNotificationPrompt(final Context innerContext, int titleResId, int messageResId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(innerContext);
        alertDialogBuilder.setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The application context needs FLAG_ACTIVITY_NEW_TASK to start an
                        // activity, which both branches add.
                        Context context = innerContext.getApplicationContext();
                        Intent intent;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // On O and later this opens the app's notification settings with the
                            // critical channel named in EXTRA_CHANNEL_ID.
                            intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                                    .putExtra(Settings.EXTRA_CHANNEL_ID, criticalChannelId);
                        } else {
                            // Below O, the system Settings app's installed-app details screen is
                            // targeted explicitly, with the package given as a package: URI.
                            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");

                            intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            intent.setComponent(cn);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        }

                        context.startActivity(intent);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Same dialog pattern as showEnableNotificationPrompt, but the button opens the screen where
     * the app can be exempted from background data restrictions.
     */
    public static void showBackgroundRestrictionPrompt(final Context innerContext, int titleResId, int messageResId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(innerContext);
        alertDialogBuilder.setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Started from innerContext itself without FLAG_ACTIVITY_NEW_TASK, so
                        // innerContext is expected to be an Activity.
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + innerContext.getPackageName()));
                        innerContext.startActivity(intent);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Takes an Activity rather than a Context because the settings screen is started for a result.
     */
    public static void showEnableDoNotDisturbAccessPrompt(final Activity innerActivity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(innerActivity);
        alertDialogBuilder.setTitle(R.string.enable_dnd_access_prompt_title)
                .setMessage(R.string.enable_dnd_access_prompt_message)
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Started in the activity's own task, so the result returns to
                        // innerActivity.onActivityResult with request code 1 when the user comes back.
                        Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);

                        innerActivity.startActivityForResult(intent, 1);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Uses the silent advisory channel, so on O and later that channel must already exist for this
     * notification to appear. The PendingIntent uses request code 0 and no flags, so an existing
     * matching PendingIntent is reused as it is.
     */
    public static Notification getForegroundServiceNotification (Context context) {

        Intent notificationIntent = new Intent(context, LoadingActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, notificationIntent, 0);

        return new NotificationCompat.Builder(context, advisoryNoSoundChannelId)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentText("Receiving Alerts")
                .setContentIntent(pendingIntent)
                .build();
    }

    public static void showWelcomeNotification(Context context, String title, String message) {

        Uri soundUri = null;

        soundUri = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.advisory);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Example: API 26 and API 28 or later use USAGE_MEDIA, and only API 27 uses
            // USAGE_NOTIFICATION_RINGTONE.
            int audioUsage = (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_NOTIFICATION_RINGTONE);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(audioUsage)
                    .build();

            // Created on every call. Re-creating an existing id only refreshes its name and
            // description, which are fixed English text here.
            NotificationChannel channel = new NotificationChannel(welcomeChannelId, "Welcome",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Welcome notification");
            channel.setSound(soundUri, audioAttributes);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, LoadingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // CLEAR_TASK with NEW_TASK opens LoadingActivity in a fresh task, replacing whatever was
        // on it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // The channel id is ignored before O, where setSound and PRIORITY_DEFAULT apply instead.
        // That makes this less intrusive than alerts, which use PRIORITY_MAX.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, welcomeChannelId)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setColor(context.getResources().getColor(R.color.notificationAccent))
                .setLargeIcon(ImageUtils.getBitmapFromVectorDrawable(context, R.drawable.testmessage_advisory))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setSound(soundUri)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(WELCOME_NOTIFICATION_ID, builder.build());
    }

    /**
     * Same construction as showWelcomeNotification, but with its own channel and fixed id and
     * without a large icon.
     */
    public static void showRoamingNotification(Context context, String title, String message) {

        Uri soundUri = null;

        soundUri = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.advisory);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int audioUsage = (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_NOTIFICATION_RINGTONE);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(audioUsage)
                    .build();

            NotificationChannel channel = new NotificationChannel(roamingChannelId, "Roaming",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Roaming notification");
            channel.setSound(soundUri, audioAttributes);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, LoadingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, roamingChannelId)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setColor(context.getResources().getColor(R.color.notificationAccent))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setSound(soundUri)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(ROAMING_NOTIFICATION_ID, builder.build());
    }

    public static void dismissRoamingNotification() {

        // Uses the application singleton, so callers need no Context. Cancelling when no roaming
        // notification is shown has no effect.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(AlertableApp.getInstance());
        notificationManager.cancel(ROAMING_NOTIFICATION_ID);

    }
}
