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
 * ServerUtilities against the backend stand-in: a queued request that fails stays queued; a failed
 * direct post marks the server unavailable, and queued posts then wait in server_requests (a
 * foreground-service pass sends them: ForegroundServiceTest).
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
