/*
 * Drives sharedLocationJobIntentService through the entry points the system uses, then checks what
 * it left in the database, the JSON records stored under tags, the test HTTP server, broadcasts,
 * alarms and notifications. Location and geofence tests build a broadcast Intent and pass it to
 * deliver, which hands it to BroadcastReceiver_Location, expects exactly one work Intent to be
 * captured by WorkRecordingJobScheduler, and runs that Intent on a freshly created service. The
 * force-boot tests enqueue their work directly. setUp clears the static work list and resets the
 * static token Task before every test, and fenceHome seeds the saved place and settings that the
 * geofence tests share.
 */
package com.teltezo.CitizensPatrol;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * sharedLocationJobIntentService run as the system runs it, on the work its senders enqueue:
 * a location fix (job 16: location record, update_location.php, trackme_detail while tracking,
 * refresh broadcasts, the next-fix alarm; a poor fix is dropped), a geofence transition (job 17: geoFenceEvent.php,
 * geofence-started tracking and its end, the notification; an error event does nothing) and
 * force_boot (job 18: token refresh on success and on failure, geofences rebuilt).
 * Play services cannot answer here: the token comes from a shadow of FirebaseMessaging.getToken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WorkRecordingJobScheduler.class, LocationJobServiceTest.TokenShadow.class},
        instrumentedPackages = "com.google.firebase.messaging")
public class LocationJobServiceTest {
    // Server started by TestSupport.setUp; last(name) returns the latest request to that script,
    // and the tests poll it until it is no longer null.
    private Main server;
    private Application app;
    // The process-wide database helper; the tests read both server_requests rows and the tagged
    // JSON records through it.
    private CitizensPatrolServer db;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        db = CitizensPatrolServer.getInstance(app);
        // This registration supplies the name Ann and the phone 5550100 that the posts and
        // geofence events are later checked against.
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        // WORK is static and keeps every work Intent enqueued in the process, so it is emptied
        // here; deliver and forceBoot can then read index 0 as this test's only item.
        WorkRecordingJobScheduler.WORK.clear();
        // The fine-location grant and the enabled GPS provider give the service the device state
        // of a phone that is allowed to report its position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The default outcome is a failed token Task; only
        // forceBootRefreshesTokenAndRebuildsGeofences replaces it, so every other test runs with
        // the token request failing.
        TokenShadow.token = Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }

    @Test
    public void fixIsSavedPostedAndRefreshed() throws Exception {
        // Taken before delivery, so the next-fix alarm can be required to fire at least 60000 ms
        // (one minute) after the fix was handed over, however long the work itself took.
        long before = System.currentTimeMillis();
        // An 8 m fix with no earlier location stored is accepted; poorFixIsDropped shows the
        // opposite case.
        deliver(fix(40.5, -74.25, 8f));

        JSONObject location = record("location");
        assertEquals("40.5", location.getString("latitude"));
        assertEquals("-74.25", location.getString("longitude"));
        assertEquals("8.0", location.getString("accuracy"));
        // The stored date must follow the dd-MMM-yy HH:mm:ss layout, which is the same pattern the
        // tests use when they write dates themselves.
        assertTrue(location.getString("date").matches("\\d\\d-[A-Z][a-z][a-z]-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The post can reach the server after onHandleWork has returned, so the test polls for up
        // to 10 s instead of reading it at once.
        assertTrue(TestSupport.waitFor(() -> server.last("update_location.php") != null, 10000));
        Main.Request post = server.last("update_location.php");
        assertEquals("40.5", post.param("my_latitude"));
        assertEquals("-74.25", post.param("my_longitude"));
        assertEquals("5550100", post.param("phone"));
        // Robolectric reports its device name as robolectric, and the service passes that value on
        // as device.
        assertEquals("robolectric", post.param("device"));
        // No tracking session is active, so the fix must not add a trackme_detail row.
        assertEquals(0, db.getRowCount("trackme_detail"));
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) actions.add(sent.getAction());
        // containsAll requires all four refresh actions and allows other broadcasts in any order;
        // on failure the message shows the full list of actions.
        assertTrue(actions.toString(), actions.containsAll(List.of("refresh_location", "refresh_map_Activity",
                "refresh_trackme", "refresh_helper_list")));
        // the next fix is asked for through the wake-up alarm 5364
        ShadowAlarmManager.ScheduledAlarm next = null;
        // Keeps the last alarm whose PendingIntent has request code 5364; listener alarms have no
        // operation and are skipped before shadowOf is called on it.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == 5364) next = alarm;
        }
        assertNotNull("next-fix alarm 5364", next);
        // triggerAtTime is an absolute time in milliseconds, so it must be at least one minute
        // past the moment taken before delivery.
        assertTrue("alarm lies in the future", next.triggerAtTime >= before + 60000);
        assertEquals("wakeup", shadowOf(next.operation).getSavedIntent().getStringExtra("wakeup"));
    }

    @Test
    public void trackedFixAddsPointAndPostsTrackMe() throws Exception {
        // Tracking is active and marked new, so a single fix must open a session, store its point
        // and post it with status new.
        JSONObject help = new JSONObject();
        help.put("TrackMeActive", "true");
        help.put("TrackMeNew", "true");
        help.put("TrackMeStatus", "new");
        TestSupport.writeRecord(app, "HelpRequestData", help);

        deliver(fix(40.5, -74.25, 8f));

        assertEquals(1, db.getRowCount("trackme_summary"));
        // sessionKey rebuilds the detail key from the date, time and name that the service wrote
        // into HelpRequestData when it opened the session.
        try (Cursor point = db.getTrackmeDetailByKey(sessionKey())) {
            assertEquals(1, point.getCount());
            assertEquals("40.5", point.getString(point.getColumnIndexOrThrow("latitude")));
        }
        assertTrue(TestSupport.waitFor(() -> server.last("trackme.php") != null, 10000));
        Main.Request post = server.last("trackme.php");
        assertEquals("new", post.param("trackMeStatus"));
        assertEquals("40.5", post.param("my_latitude"));
        // After posting status new, the service moves the stored status to open, which is the
        // state enteringHomeEndsGeofenceTracking starts from.
        assertEquals("open", record("HelpRequestData").getString("TrackMeStatus"));
    }

    @Test
    public void poorFixIsDropped() throws Exception {
        // The previous fix is one minute old at 8 m accuracy; the new fix at 500 m accuracy, far
        // from it, must be rejected.
        JSONObject previous = new JSONObject();
        previous.put("latitude", "40.5");
        previous.put("longitude", "-74.25");
        previous.put("accuracy", "8.0");
        previous.put("date", new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - 60000)));
        TestSupport.writeRecord(app, "location", previous);

        Intent work = deliver(fix(41.0, -75.0, 500f));

        assertEquals("40.5", record("location").getString("latitude"));
        // An empty server_requests table shows that nothing was queued for the server.
        assertEquals(0, db.getRowCount("server_requests"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // A dropped fix still updates last_Loc_Date, using the date extra that the receiver put on
        // the work Intent.
        assertEquals(work.getStringExtra("date"), app.getSharedPreferences("RunTimeVariables",
                Context.MODE_PRIVATE).getString("last_Loc_Date", ""));
    }

    @Test
    public void exitFromHomeStartsTrackingAndNotifies() throws Exception {
        fenceHome();
        // An error code of 0 means transition() adds no gms_error_code extra, so this is a
        // successful exit event.
        deliver(transition(Geofence.GEOFENCE_TRANSITION_EXIT, 0));

        // The test waits only for trackme.php and then expects geoFenceEvent.php to have been
        // received by that point.
        assertTrue(TestSupport.waitFor(() -> server.last("trackme.php") != null, 10000));
        Main.Request event = server.last("geoFenceEvent.php");
        assertEquals("Home", event.param("eventId"));
        assertEquals("exit", event.param("eventType"));
        assertEquals("Ann", event.param("name"));
        assertEquals("5550100", event.param("phone"));
        Main.Request post = server.last("trackme.php");
        assertEquals("new", post.param("trackMeStatus"));
        assertEquals("true", post.param("geoInitiated"));
        try (Cursor summary = db.getTrackmeSummaryList()) {
            assertEquals(1, summary.getCount());
            // Type G marks the summary as a session started by a geofence, matching the
            // geoInitiated flag on the post.
            assertEquals("G", summary.getString(summary.getColumnIndexOrThrow("type")));
        }
        JSONObject help = record("HelpRequestData");
        assertEquals("true", help.getString("GeoFenceActive"));
        assertEquals("true", help.getString("TrackMeActive"));

        // The transition notification is looked up by id 12; enteringHomeEndsGeofenceTracking
        // expects that id to be empty.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(12);
        assertNotNull(shown);
        assertEquals("Exited: Home", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void enteringHomeEndsGeofenceTracking() throws Exception {
        fenceHome();
        // Starts from an open geofence-started session named G with notifications set to None, so
        // entering Home must close it without showing anything.
        JSONObject help = new JSONObject();
        help.put("GeoFenceNotify", "None");
        help.put("GeoFenceActive", "true");
        help.put("TrackMeActive", "true");
        help.put("TrackMeStatus", "open");
        help.put("TrackMeActiveName", "G");
        help.put("TrackMeActiveDate", "16-Dec-2026");
        help.put("TrackMeActiveTime", "10:00:00");
        TestSupport.writeRecord(app, "HelpRequestData", help);

        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, 0));

        assertTrue(TestSupport.waitFor(() -> server.last("trackme.php") != null, 10000));
        assertEquals("enter", server.last("geoFenceEvent.php").param("eventType"));
        assertEquals("closed", server.last("trackme.php").param("trackMeStatus"));
        help = record("HelpRequestData");
        assertEquals("false", help.getString("GeoFenceActive"));
        assertEquals("false", help.getString("TrackMeActive"));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(12));
    }

    @Test
    public void geofenceErrorPostsNothing() throws Exception {
        fenceHome();
        // The non-zero code becomes a gms_error_code extra; the work must then post nothing, queue
        // nothing and leave GeoFenceActive false, as fenceHome wrote it.
        deliver(transition(Geofence.GEOFENCE_TRANSITION_EXIT, 1000));

        assertEquals(0, db.getRowCount("server_requests"));
        assertTrue(server.received().isEmpty());
        assertEquals("false", record("HelpRequestData").getString("GeoFenceActive"));
    }

    @Test
    public void forceBootRefreshesTokenAndRebuildsGeofences() throws Exception {
        fenceHome();
        // A completed Task replaces the default failed one, so the token new-token reaches
        // register.php and the stored registration.
        TokenShadow.token = Tasks.forResult("new-token");

        sharedLocationJobIntentService service = forceBoot();

        assertTrue(TestSupport.waitFor(() -> server.last("register.php") != null, 10000));
        assertEquals("new-token", server.last("register.php").param("gcm_regid"));
        assertEquals("new-token", record("HelpRegistrationData").getString("registrationID"));
        assertFalse(app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE)
                .getString("lastFcmNotificationDate", "").isEmpty());
        // geofenceList is read from the service instance that ran the work, and must contain only
        // the single place saved by fenceHome.
        assertEquals(1, service.geofenceList.size());
        assertEquals("Home", service.geofenceList.get(0).getRequestId());
    }

    @Test
    public void forceBootSurvivesTokenFailure() throws Exception {
        // The token Task is still the failed one from setUp.
        forceBoot();

        // the failed token request ends on the main thread: nothing stored, nothing posted, no crash
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The registration ID keeps the value it had before the boot work ran.
        assertEquals("test-fcm-token", record("HelpRegistrationData").getString("registrationID"));
        assertEquals(0, db.getRowCount("server_requests"));
    }

    /** MainFragment, sharedJobService and sharedForegroundService enqueue "force_boot" like this. */
    private sharedLocationJobIntentService forceBoot() {
        // The force_boot extra with value boot is what the service reads to do its boot work
        // instead of handling a fix or a transition.
        Intent serviceIntent = new Intent(app, sharedLocationJobIntentService.class);
        serviceIntent.putExtra("force_boot", "boot");
        JobIntentService.enqueueWork(app, sharedLocationJobIntentService.class, 1000, serviceIntent);
        // WorkRecordingJobScheduler has recorded the enqueued Intent, and run executes it on this
        // thread.
        return run(WorkRecordingJobScheduler.WORK.get(0));
    }

    /** Hands the broadcast to BroadcastReceiver_Location and runs the work it enqueued. */
    private Intent deliver(Intent broadcast) {
        // onReceive is called directly with the application as context, and must enqueue exactly
        // one work item for the service.
        new BroadcastReceiver_Location().onReceive(app, broadcast);
        assertEquals(1, WorkRecordingJobScheduler.WORK.size());
        Intent work = WorkRecordingJobScheduler.WORK.get(0);
        run(work);
        return work;
    }

    // Each call creates a new service, so no field state carries over between runs; onHandleWork
    // runs on the test thread, so its synchronous effects are visible as soon as it returns.
    private sharedLocationJobIntentService run(Intent work) {
        sharedLocationJobIntentService service = Robolectric.buildService(sharedLocationJobIntentService.class)
                .create().get();
        service.onHandleWork(work);
        return service;
    }

    // Wraps one fused fix, timestamped now, in a LocationResult under the extra name that Play
    // services uses for location results.
    private Intent fix(double latitude, double longitude, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return new Intent(app, BroadcastReceiver_Location.class).putExtra(
                "com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(location)));
    }

    /** The geofence PendingIntent's broadcast as Play services fills it in (GeofencingEvent.fromIntent reads it). */
    private Intent transition(int transition, int errorCode) {
        // Centre and the 120 m radius are the same values fenceHome stores for Home.
        Geofence home = new Geofence.Builder().setRequestId("Home").setCircularRegion(40.5, -74.25, 120)
                .setTransitionTypes(transition).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        // The geofence_list extra carries each fence as marshalled Parcel bytes, so the fence is
        // written to a Parcel and copied out before the Parcel is recycled.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) home).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        // The triggering point is 0.01 degree of latitude, about 1.1 km, north of the centre, well
        // outside the 120 m circle.
        Location where = new Location("fused");
        where.setLatitude(40.51);
        where.setLongitude(-74.25);
        Intent intent = new Intent(app, BroadcastReceiver_Location.class).putExtra("geofence", "geofence")
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", where);
        // The extra is added only when the code is non-zero, so passing 0 produces an event
        // without an error.
        if (errorCode != 0) intent.putExtra("gms_error_code", errorCode);
        return intent;
    }

    /** Home saved with its geofence on, geofencing and its tracking option on, and a stored fix. */
    private void fenceHome() throws Exception {
        // Stores Home with the same centre and 120 value used by transition(), so the service can
        // rebuild a fence named Home.
        db.insertLocationList(1, "Home", "16-Dec-2026", "09:00:00", "40.5", "-74.25", "0", "true", "120");
        JSONObject help = new JSONObject();
        help.put("GeoFence", "true");
        help.put("GeoFenceOption", "true");
        help.put("GeoFenceNotify", "All");
        help.put("GeoFenceActive", "false");
        TestSupport.writeRecord(app, "HelpRequestData", help);
        // The stored fix is dated now and sits at the triggering point used by transition().
        JSONObject location = new JSONObject();
        location.put("latitude", "40.51");
        location.put("longitude", "-74.25");
        location.put("date", new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US).format(new Date()));
        TestSupport.writeRecord(app, "location", location);
    }

    private JSONObject record(String tag) throws Exception {
        try (Cursor c = db.getCpParamByTag(tag)) {
            // Each tag has one row whose param column holds the JSON text that is parsed here.
            return new JSONObject(c.getString(c.getColumnIndexOrThrow("param")));
        }
    }

    private String sessionKey() throws Exception {
        JSONObject help = record("HelpRequestData");
        return help.getString("TrackMeActiveDate") + help.getString("TrackMeActiveTime")
                + help.getString("TrackMeActiveName");
    }

    /** FCM token source: Play services is absent here, so the test decides how getToken ends. */
    @Implements(FirebaseMessaging.class)
    public static class TokenShadow {
        /**
         * Static, so every FirebaseMessaging instance returns the same Task; setUp resets it
         * before each test.
         */
        static Task<String> token;

        @Implementation
        public Task<String> getToken() {
            return token;
        }
    }
}
