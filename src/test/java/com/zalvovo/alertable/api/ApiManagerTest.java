package com.zalvovo.alertable.api;

import com.zalvovo.stubserver.AlertServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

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
        assertEquals(200, service.registerDevice("device-1", null, "fcm").execute().code());
        assertEquals(200, service.getAlerts().execute().code());

        assertEquals("/api/v2/register/", server.requests().get(0).path);
        assertEquals("id=device-1&type=fcm", server.requests().get(0).body);
        assertEquals("/mobile/v2/feed.json", server.requests().get(1).path);
    }
}
