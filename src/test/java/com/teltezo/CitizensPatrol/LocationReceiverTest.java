package com.teltezo.CitizensPatrol;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BroadcastReceiver_Location (job 16, its receiver part): a fix delivered as the device delivers
 * it becomes work for sharedLocationJobIntentService with the fix as text extras; after the
 * service handled it, the next-fix alarm (5364) lies in the future, not at once; geofence
 * broadcasts keep their extras; a result without a location starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkRecordingJobScheduler.class)
public class LocationReceiverTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        WorkRecordingJobScheduler.WORK.clear();
    }

    @Test
    public void fixBecomesServiceWorkAndNextFixAlarmIsLater() throws Exception {
        Location location = new Location("fused");
        location.setLatitude(40.5);
        location.setLongitude(-74.25);
        location.setAltitude(12.0);
        location.setAccuracy(8.0f);
        location.setSpeed(0.5f);
        location.setTime(System.currentTimeMillis());
        Intent delivered = new Intent(app, BroadcastReceiver_Location.class);
        delivered.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(location)));
        assertTrue(LocationResult.hasResult(delivered));

        new BroadcastReceiver_Location().onReceive(app, delivered);
        assertEquals(1, WorkRecordingJobScheduler.WORK.size());
        Intent work = WorkRecordingJobScheduler.WORK.get(0);
        assertEquals("40.5", work.getStringExtra("lat"));
        assertEquals("-74.25", work.getStringExtra("long"));
        assertEquals("12.0", work.getStringExtra("alt"));
        assertEquals("8.0", work.getStringExtra("acc"));
        assertEquals("0.5", work.getStringExtra("spd"));
        assertTrue(work.getStringExtra("date").matches("\\d\\d-[A-Z][a-z][a-z]-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        long before = System.currentTimeMillis();
        Robolectric.buildService(sharedLocationJobIntentService.class).create().get().onHandleWork(work);
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == 5364) next = alarm;
        }
        assertNotNull("next-fix alarm 5364", next);
        assertTrue("alarm lies in the future", next.triggerAtTime >= before + 60000);
        assertEquals("wakeup", shadowOf(next.operation).getSavedIntent().getStringExtra("wakeup"));
    }

    @Test
    public void geofenceKeepsExtrasAndEmptyResultStartsNothing() {
        new BroadcastReceiver_Location().onReceive(app, new Intent(app, BroadcastReceiver_Location.class)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.<Location>emptyList())));
        assertTrue(WorkRecordingJobScheduler.WORK.isEmpty());

        Intent geofence = new Intent(app, BroadcastReceiver_Location.class)
                .putExtra("geofence", "geofence").putExtra("com.google.android.location.intent.extra.transition", 1);
        new BroadcastReceiver_Location().onReceive(app, geofence);
        assertEquals(1, WorkRecordingJobScheduler.WORK.size());
        Intent work = WorkRecordingJobScheduler.WORK.get(0);
        assertEquals("geofence", work.getStringExtra("geofence"));
        assertEquals(1, work.getIntExtra("com.google.android.location.intent.extra.transition", -1));
    }
}
