package com.teltezo.CitizensPatrol;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ServerUtilities against the backend stand-in: queued posts wait in server_requests while the
 * server is marked unavailable and go out in order, one row per answer, once it answers again; a
 * request that fails stays queued; a failed direct post marks the server unavailable.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerQueueTest {
    private Main server;
    private Application app;
    private CitizensPatrolServer db;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        db = CitizensPatrolServer.getInstance(app);
        prefs = ServerUtilities.prefs;
    }

    @Test
    public void queuedPostsWaitThenGoOutInOrder() throws Exception {
        // what the service's ping check writes when the server does not answer
        prefs.edit().putBoolean("isServerAvailable", false).apply();
        // a token that is not known yet (null) is queued as well
        ServerUtilities.postGroupRegister(app, TestSupport.baseUrl(), "dev-1", "5550100", null, "Runners", "", "");
        ServerUtilities.postSubscription(app, TestSupport.baseUrl(), "Ann", "5550100", "dev-1", "tok", "subscribe",
                "G7", "ann@example.com");
        assertEquals(2, db.getRowCount("server_requests"));
        Thread.sleep(300);
        assertTrue(server.received().isEmpty());

        prefs.edit().putBoolean("isServerAvailable", true).apply();
        ServerUtilities.processServerRequests(app);

        assertTrue(TestSupport.waitFor(() -> db.getRowCount("server_requests") == 0, 10000));
        List<Main.Request> sent = server.received();
        assertEquals(2, sent.size());
        assertEquals("groupregister.php", sent.get(0).endpoint);
        assertEquals("Runners", sent.get(0).param("group1"));
        assertEquals("", sent.get(0).param("regid"));
        assertEquals("p", sent.get(0).param("server"));
        assertEquals("subs_request.php", sent.get(1).endpoint);
        assertEquals("subscribe", sent.get(1).param("request_type"));
        assertFalse(prefs.getBoolean("isServerRequestActive", true));
    }

    @Test
    public void failedQueuedRequestStaysQueued() throws Exception {
        // nothing listens on port 1
        ServerUtilities.postUnregister(app, "http://127.0.0.1:1/CitizensPatrol/prod/src/", "dev-1", "5550100",
                "ann@example.com", "tok", "40.5", "-74.25", "Ann");
        assertTrue(TestSupport.waitFor(() -> !prefs.getBoolean("isServerRequestActive", true), 10000));
        assertEquals(1, db.getRowCount("server_requests"));
        // a queued failure does not mark the server unavailable
        assertTrue(prefs.getBoolean("isServerAvailable", true));
    }

    @Test
    public void failedDirectPostMarksServerUnavailable() throws Exception {
        ServerUtilities.postRouteWayPoint(app, "http://127.0.0.1:1/CitizensPatrol/prod/src/", "ORG1", "R1", "", "", "",
                "A1", "G7", "u1", "", "tok", "Get");
        assertTrue(TestSupport.waitFor(() -> !prefs.getBoolean("isServerAvailable", true), 10000));
        // from now on queued posts are only stored
        ServerUtilities.postGroupRegister(app, TestSupport.baseUrl(), "dev-1", "5550100", "tok", "Runners", "", "");
        Thread.sleep(300);
        assertEquals(1, db.getRowCount("server_requests"));
        assertTrue(server.received().isEmpty());
        assertTrue(broadcasts("waypoint").isEmpty());
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }
}
