/*
 * Drives one run inside a single JUnit test, so it can start from the command line through main.
 * It starts the stub server, publishes its URL as a system property, fakes a validated network and
 * can pre-seed onboarding. It then either feeds a push message or launches and follows activities,
 * advancing Robolectric's main looper and real time between steps. What it sees is printed as
 * NOTIFICATION, STARTED, ACTIVITY, view-tree, SCREENSHOT and SERVER lines.
 */
package com.zalvovo.alertable;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.PicassoProvider;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.fcm.AlertableFirebaseMessagingService;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.stubserver.AlertServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric the way a user starts it (README "Start"): the server replacement with
 * the sample data, then the launcher activity (or -Dactivity=...) with -Dextras=k=v,..., following the
 * activities it starts, then prints the view tree and writes a screenshot. -Dpush=k=v,... delivers a
 * push message to the messaging service instead. -Donboarded=true completes onboarding first with the
 * location named by -Dlocation (default Ottawa, 3506008).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    public static void main(String[] args) {
        // The exit status is 0 only when the test passed, so scripts can check it.
        System.exit(JUnitCore.runClasses(AppRunner.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The port defaults to 0 and the data folder to the stubs' sample data.
        AlertServer server = AlertServer.start(Integer.getInteger("port", 0), new File(System.getProperty("data", "stubs/server/data")));
        // Set before any activity or service is created here.
        System.setProperty("alertable.server", server.url());
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // A device's network is validated; network-constrained work (the receipt worker) waits for it.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attached to the active network, so capability checks see both internet and validated.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        if (Boolean.getBoolean("onboarded")) {
            // Format "name:geocodes" with geocodes separated by spaces, e.g. "Place:3506008
            // 3506009" gives one location with two geocodes; a value without ":" throws.
            String[] location = System.getProperty("location", "Ottawa:3506008").split(":");
            PrefsManager.getInstance().setUserLocations(Arrays.asList(new UserLocation(location[0], Arrays.asList(location[1].split(" ")))));
            PrefsManager.getInstance().saveOnboardingComplete(true);
        }
        long seconds = Long.getLong("seconds", 5);
        String push = System.getProperty("push");
        if (push != null) {
            // The service is created through Robolectric and called directly, with the parsed
            // pairs as the message data.
            AlertableFirebaseMessagingService service = Robolectric.setupService(AlertableFirebaseMessagingService.class);
            service.onMessageReceived(new RemoteMessage.Builder("runner").setData(parse(push)).build());
            idle(seconds);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("NOTIFICATION channel=" + n.getChannelId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        } else {
            Intent intent = new Intent();
            String name = System.getProperty("activity");
            if (name == null) {
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
                // The first launcher activity of the app's package; get(0) throws when none is
                // declared.
                ResolveInfo info = context.getPackageManager().queryIntentActivities(main, PackageManager.MATCH_ALL).get(0);
                name = info.activityInfo.name;
            }
            intent.setComponent(new ComponentName(context, name));
            for (Map.Entry<String, String> e : parse(System.getProperty("extras", "")).entrySet()) {
                // Only the exact strings "true" and "false" become boolean extras; everything
                // else, numbers included, stays a string, e.g. id=42,debug=true gives "42" and
                // true.
                if (e.getValue().equals("true") || e.getValue().equals("false")) {
                    intent.putExtra(e.getKey(), Boolean.parseBoolean(e.getValue()));
                } else {
                    intent.putExtra(e.getKey(), e.getValue());
                }
            }
            Activity activity = start(intent);
            idle(seconds);
            // Follows at most five further activities; an implicit intent has no component and
            // cannot be built by class, so the chain stops there.
            for (int hop = 0; hop < 5; hop++) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || next.getComponent() == null) break;
                System.out.println("STARTED " + next.getComponent().getClassName() + " " + next.getExtras());
                activity = start(next);
                idle(seconds);
            }
            System.out.println("ACTIVITY " + activity.getClass().getName() + " title=" + activity.getTitle());
            View root = activity.getWindow().getDecorView();
            print(root, "");
            String shot = System.getProperty("screenshot", "target/screenshot.png");
            // Math.max(1, ...) because createBitmap rejects a zero width or height, which a view
            // that was never laid out reports.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("SCREENSHOT " + new File(shot).getAbsolutePath());
        }
        // Lists each request the stub received, with the query appended only when present.
        for (AlertServer.Request r : server.requests()) {
            System.out.println("SERVER " + r.method + " " + r.path + (r.query.isEmpty() ? "" : "?" + r.query) + " " + r.body);
        }
        server.stop();
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its window is
        // attached before idling.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void idle(long seconds) throws InterruptedException {
        // Each step advances the main looper's clock by 100 ms and sleeps as long in real time, so
        // background threads progress too; the default 5 seconds makes 50 steps.
        for (long i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static Map<String, String> parse(String pairs) {
        Map<String, String> map = new HashMap<>();
        // Splits on commas and each pair at its first "=", so "a=b=c" maps a to "b=c"; pairs
        // without "=" or with an empty key are skipped, so "" gives an empty map, and a repeated
        // key keeps its last value.
        for (String pair : pairs.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return map;
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        try {
            // Ids that are not resource ids make getResourceEntryName throw, and such views print
            // without an id.
            id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (Exception ignored) {
        }
        // Text is shown only for TextViews, subclasses included, whose text is not empty.
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
