/*
 * Checks the HTTP client that ApiManager builds. The first test shows that the alertable.server
 * property sends requests to a stub server. The second shows that a non-debuggable build logs
 * nothing through the java.util.logging logger named after OkHttpClient. Each test starts its own
 * server, and tearDown stops it.
 */
package com.zalvovo.alertable.api;

import android.content.pm.ApplicationInfo;

import com.zalvovo.stubserver.AlertServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    private AlertServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void serverSettingSendsRequestsToTheServerReplacement() throws Exception {
        server = AlertServer.start(0, new File("stubs/server/data"));
        System.setProperty("alertable.server", server.url());

        ApiService service = ApiManager.getInstance().getService();
        // The null second argument is left out of the form body, which therefore reads
        // "id=device-1&type=fcm".
        assertEquals(200, service.registerDevice("device-1", null, "fcm").execute().code());
        assertEquals(200, service.getAlerts().execute().code());

        // Requests are recorded in the order sent: registration under /api/v2, then the feed under
        // /mobile/v2.
        assertEquals("/api/v2/register/", server.requests().get(0).path);
        assertEquals("id=device-1&type=fcm", server.requests().get(0).body);
        assertEquals("/mobile/v2/feed.json", server.requests().get(1).path);
    }

    @Test
    public void aReleaseBuildWritesNoRequestToTheLog() throws Exception {
        server = AlertServer.start(0, new File("stubs/server/data"));
        System.setProperty("alertable.server", server.url());
        // The debuggable flag is cleared before ApiManager's singleton is reset, so the rebuilt
        // client is created as a release build. The opposite order would reuse a client built
        // earlier.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        ReflectionHelpers.setStaticField(ApiManager.class, "instance", null);
        List<String> logged = new ArrayList<>();
        // Collects every message published to the logger, so any request logging would show up in
        // the list.
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // Held here, as the log manager keeps loggers only weakly.
        Logger okHttpLogger = Logger.getLogger(OkHttpClient.class.getName());
        okHttpLogger.addHandler(handler);
        ApiManager.getInstance().getService().registerDevice("device-1", null, "fcm").execute();
        // The handler is removed right after the single call, so only this request's logging is
        // counted.
        okHttpLogger.removeHandler(handler);
        assertEquals("/api/v2/register/", server.requests().get(0).path);
        assertTrue(logged.toString(), logged.isEmpty());
    }
}
