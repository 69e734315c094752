/*
 * Drives the app's location foreground service under Robolectric. start() calls
 * AppUtils.checkLocationService, takes the intent it queued and builds the service from it. It
 * then swaps in a proxy FusedLocationProviderClient that records each requestLocationUpdates call,
 * and only then delivers onStartCommand. The service works asynchronously, so the tests poll with
 * TestSupport.waitFor on notification text, preferences, alarms or database counts instead of
 * asserting at once. Setup and the tests share state through the RunTimeVariables preferences and
 * the records TestSupport writes. tearDown destroys the service and keeps clearing
 * isFGserviceRunning until it stays false, so a pass still running cannot leak into the next test.
 */
package com.teltezo.CitizensPatrol;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * sharedForegroundService as AppUtils.checkLocationService starts it: the ongoing notification with
 * the status text its loop picks from the stored records, the location request it registers (the
 * device's Play services are stood in by a recording client), the alarm each pass re-arms, and the
 * quiet mode that drops the notification; a pass that finds the server sends the queued posts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ForegroundServiceTest.PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class ForegroundServiceTest {
    /** Play services present on the device (Robolectric has none). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        /**
         * Returning SUCCESS makes every availability check pass; the Config line instruments the
         * gms common package so this shadow takes effect.
         */
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Server returned by TestSupport.setUp; received() lists the posts the app sent to it, in
     * arrival order.
     */
    private Main server;
    private Context app;
    private SharedPreferences prefs;
    /**
     * Argument arrays of each requestLocationUpdates call; guarded by synchronizing on the list
     * itself, because the proxy may be called off the test thread.
     */
    private final List<Object[]> requests = new ArrayList<>();
    private ServiceController<sharedForegroundService> controller;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        // Every test starts with a registered user, a defaults record and a stored location
        // already in place.
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        TestSupport.writeRecord(app, "defaults", new JSONObject().put("serviceDelayInt", "100"));
        TestSupport.writeRecord(app, "location", new JSONObject().put("latitude", "40.5").put("longitude", "-74.25"));
        // With fine location granted the service registers updates; the last test denies it to
        // take the other branch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test never called start(), as in the queued-posts test before start.
        if (controller != null) controller.destroy();
        // a pass that was under way when the service stopped writes the running flag again
        int tries = 0;
        // Writes false, waits 400 ms, and checks again, for up to 25 tries (about 10 seconds); the
        // loop ends only once the flag has stayed false across a wait.
        do {
            prefs.edit().putBoolean("isFGserviceRunning", false).commit();
            Thread.sleep(400);
        } while (prefs.getBoolean("isFGserviceRunning", false) && ++tries < 25);
        assertFalse("the service loop did not stop", prefs.getBoolean("isFGserviceRunning", false));
    }

    private sharedForegroundService start() {
        // Under Robolectric this only records a start request; the intent is taken from the shadow
        // and checked to target sharedForegroundService.
        AppUtils.checkLocationService(true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("checkLocationService started nothing", started);
        assertEquals(sharedForegroundService.class.getName(), started.getComponent().getClassName());
        // create() runs onCreate only, which leaves a window to replace the client before the
        // first pass uses it.
        controller = Robolectric.buildService(sharedForegroundService.class, started).create();
        sharedForegroundService service = controller.get();
        // A dynamic proxy implements the client interface: every method returns null, and only
        // requestLocationUpdates has its arguments recorded.
        service.fusedClient = (FusedLocationProviderClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestLocationUpdates")) {
                        synchronized (requests) {
                            requests.add(args);
                        }
                    }
                    return null;
                });
        // Delivers onStartCommand with flags 0 and start id 1, which starts the service's pass.
        controller.startCommand(0, 1);
        return service;
    }

    private String text(sharedForegroundService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Null until the service posts a foreground notification, so waitFor conditions that use
        // it just keep polling.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private LocationRequest lastRequest() {
        synchronized (requests) {
            // The most recent call wins; element 0 of its arguments is the LocationRequest.
            return requests.isEmpty() ? null : (LocationRequest) requests.get(requests.size() - 1)[0];
        }
    }

    @Test
    public void startedServicePostsStatusAndRegistersUpdates() throws Exception {
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("myHelpStatus", "true"));

        sharedForegroundService service = start();

        // Polls for up to 10 seconds, because the text is posted by the service's pass, not by
        // startCommand itself.
        assertTrue("status text not posted, last: " + text(service),
                TestSupport.waitFor(() -> "Help Request Active!!".equals(text(service)), 10000));
        // The same text is mirrored into persistentMessage.
        assertEquals("Help Request Active!!", prefs.getString("persistentMessage", ""));

        // the active profile goes to BroadcastReceiver_Location through the PendingIntent
        Object[] call;
        synchronized (requests) {
            assertFalse("no location request registered", requests.isEmpty());
            call = requests.get(requests.size() - 1);
        }
        LocationRequest request = (LocationRequest) call[0];
        // 100 is LocationRequest's high-accuracy priority, requested here with a 5000 ms interval.
        assertEquals(100, request.getPriority());
        assertEquals(5000, request.getIntervalMillis());
        // call[1] is the PendingIntent the service registered; its saved intent names the receiver
        // that gets the fixes.
        Intent target = shadowOf((PendingIntent) call[1]).getSavedIntent();
        assertEquals(BroadcastReceiver_Location.class.getName(), target.getComponent().getClassName());

        // each pass re-arms the wake-up alarm a while ahead
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's PendingIntent carries a "wakeup" extra, which identifies it as the service's
        // own alarm.
        assertEquals("wakeup", shadowOf(alarm.operation).getSavedIntent().getStringExtra("wakeup"));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void statusFollowsRecordsAndQuietModeDropsNotification() throws Exception {
        // VehicleTrackerFlag alone selects the vehicle tracking text.
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("VehicleTrackerFlag", "true"));
        sharedForegroundService service = start();
        assertTrue("last: " + text(service),
                TestSupport.waitFor(() -> "Vehicle Tracking Active!!".equals(text(service)), 10000));

        // a backup in progress outranks the tracking text
        prefs.edit().putString("bkupRestoreStatus", "Backup").commit();
        assertTrue("last: " + text(service),
                TestSupport.waitFor(() -> "Backup Data in progress!!".equals(text(service)), 10000));
        // Cleared so the backup text stops outranking the next state.
        prefs.edit().putString("bkupRestoreStatus", "none").commit();

        // nothing active, a known position, recent runs: no notification, the battery-saving profile
        prefs.edit().putString("last_Loc_Date", prefs.getString("lastRunDate_FG", "")).commit();
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("VehicleTrackerFlag", "false"));
        assertTrue("not stopped, last: " + text(service),
                TestSupport.waitFor(() -> shadowOf(service).isForegroundStopped(), 10000));
        // 102 is LocationRequest's balanced-power priority, the profile used once nothing is
        // active.
        assertTrue(TestSupport.waitFor(() -> lastRequest() != null && lastRequest().getPriority() == 102, 10000));
        assertEquals(15000, lastRequest().getIntervalMillis());
        // The "x" default tells a missing key apart from the empty string the quiet mode writes.
        assertEquals("", prefs.getString("persistentMessage", "x"));
    }

    @Test
    public void passFindsTheServerAndSendsQueuedPostsInOrder() throws Exception {
        // posts stored while the server did not answer
        prefs.edit().putBoolean("isServerAvailable", false).commit();
        // a token that is not known yet (null) is queued as well
        ServerUtilities.postGroupRegister(app, TestSupport.baseUrl(), "dev-1", "5550100", null, "Runners", "", "");
        ServerUtilities.postSubscription(app, TestSupport.baseUrl(), "Ann", "5550100", "dev-1", "tok", "subscribe",
                "G7", "ann@example.com");
        // The app's singleton helper, the same database the service drains.
        CitizensPatrolServer db = CitizensPatrolServer.getInstance(app);
        assertEquals(2, db.getRowCount("server_requests"));
        assertTrue(server.received().isEmpty());

        // the pass pings the host of the server in the defaults record: the stand-in on this machine
        start();
        // The pass marks the server available and sends the queue, so the row count falling to
        // zero is the sign it finished.
        assertTrue(TestSupport.waitFor(() -> db.getRowCount("server_requests") == 0, 10000));
        assertTrue(prefs.getBoolean("isServerAvailable", false));
        List<Main.Request> sent = server.received();
        assertEquals(2, sent.size());
        // The queue is sent in insertion order, and the null token from the first post goes out as
        // an empty regid.
        assertEquals("groupregister.php", sent.get(0).endpoint);
        assertEquals("Runners", sent.get(0).param("group1"));
        assertEquals("", sent.get(0).param("regid"));
        assertEquals("p", sent.get(0).param("server"));
        assertEquals("subs_request.php", sent.get(1).endpoint);
        assertEquals("subscribe", sent.get(1).param("request_type"));
        // The default of true makes a missing key fail, so the flag must have been written false
        // after draining.
        assertFalse(prefs.getBoolean("isServerRequestActive", true));
    }

    @Test
    public void removedTaskReArmsJob() throws Exception {
        sharedForegroundService service = start();
        // Waits until a notification exists, so the service is in the foreground before the task
        // is removed.
        assertTrue(TestSupport.waitFor(() -> text(service) != null, 10000));

        service.onTaskRemoved(new Intent());

        assertTrue(shadowOf(service).isForegroundStopped());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The service reschedules itself through JobScheduler under this fixed job id, targeting
        // sharedJobService with a 30000 ms minimum latency.
        JobInfo job = scheduler.getPendingJob(55279487);
        assertNotNull("job not re-armed", job);
        assertEquals(sharedJobService.class.getName(), job.getService().getClassName());
        assertEquals(30000, job.getMinLatencyMillis());
    }

    @Test
    public void withoutLocationPermissionNothingIsRegistered() throws Exception {
        // With fine location denied, the service still shows its generic status text but never
        // calls requestLocationUpdates.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sharedForegroundService service = start();
        assertTrue(TestSupport.waitFor(() -> "Location Service Active!!".equals(text(service)), 10000));
        synchronized (requests) {
            assertTrue(requests.isEmpty());
        }
    }
}
