/*
 * Calls the boot and location receivers directly, as the system would deliver their broadcasts.
 * WorkRecordingJobScheduler shadows JobScheduler, so each work intent handed to the service is
 * collected in its static WORK list. The boot test runs
 * sharedLocationJobIntentService.onHandleWork on the recorded intent itself and inspects the alarm
 * and job it scheduled. It then feeds the alarm's saved intent back into the location receiver.
 * The second test checks which broadcasts add work at all.
 */
package com.teltezo.CitizensPatrol;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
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
 * The two manifest receivers, started as the system starts them, and the service work they hand
 * to sharedLocationJobIntentService. Boot (job 18): BroadcastReceiver_Boot, once turned on,
 * re-arms the 30-minute wake-up alarm and the one-off job; the alarm going off reaches the service
 * again through BroadcastReceiver_Location. Geofence broadcasts keep their extras; anything else
 * starts nothing (a location fix, job 16: LocationJobServiceTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkRecordingJobScheduler.class)
public class ReceiversTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        // WORK is static and outlives a single test, so it is emptied before each one.
        WorkRecordingJobScheduler.WORK.clear();
    }

    @Test
    public void bootReArmsWakeupAlarmAndJob() throws Exception {
        ComponentName boot = new ComponentName(app, BroadcastReceiver_Boot.class);
        // Turns the boot receiver component on; the package manager check on the next line
        // confirms the enabled state.
        AppUtils.enableBootReceiver();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

        // One boot broadcast must yield exactly one work intent, carrying the extra boot=boot.
        new BroadcastReceiver_Boot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, WorkRecordingJobScheduler.WORK.size());
        Intent work = WorkRecordingJobScheduler.WORK.get(0);
        assertEquals("boot", work.getStringExtra("boot"));

        // Runs the service's handler synchronously on the recorded intent; this is what schedules
        // the alarm and job read below.
        Robolectric.buildService(sharedLocationJobIntentService.class).create().get().onHandleWork(work);

        // 5365 is the request code of the wake-up PendingIntent; alarm() finds it among the
        // scheduled alarms.
        ShadowAlarmManager.ScheduledAlarm wakeup = alarm(5365);
        assertNotNull("wake-up alarm 5365", wakeup);
        assertEquals(AlarmManager.RTC_WAKEUP, wakeup.type);
        // 1800000 ms is 30 minutes (30 × 60 × 1000).
        assertEquals(1800000, wakeup.interval);
        Intent alarmIntent = shadowOf(wakeup.operation).getSavedIntent();
        assertEquals(BroadcastReceiver_Location.class.getName(), alarmIntent.getComponent().getClassName());

        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(55279487);
        assertNotNull("job 55279487", job);
        assertEquals(sharedJobService.class.getName(), job.getService().getClassName());
        // The job may not run before 10000 ms, ten seconds, and is flagged forceRun.
        assertEquals(10000, job.getMinLatencyMillis());
        assertTrue(job.getExtras().getBoolean("forceRun"));

        // the alarm goes off: the location receiver wakes the service
        new BroadcastReceiver_Location().onReceive(app, alarmIntent);
        assertEquals(2, WorkRecordingJobScheduler.WORK.size());
        assertEquals("wakeup", WorkRecordingJobScheduler.WORK.get(1).getStringExtra("wakeup"));
    }

    @Test
    public void geofenceKeepsExtrasAndOtherBroadcastsStartNothing() {
        // A locked boot, a bare location intent and a location result with no fixes must each
        // enqueue nothing.
        new BroadcastReceiver_Boot().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        new BroadcastReceiver_Location().onReceive(app, new Intent(app, BroadcastReceiver_Location.class));
        new BroadcastReceiver_Location().onReceive(app, new Intent(app, BroadcastReceiver_Location.class)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.<Location>emptyList())));
        assertTrue(WorkRecordingJobScheduler.WORK.isEmpty());

        // A geofence broadcast is passed on to the service with its geofence tag and transition
        // value intact.
        new BroadcastReceiver_Location().onReceive(app, new Intent(app, BroadcastReceiver_Location.class)
                .putExtra("geofence", "geofence").putExtra("com.google.android.location.intent.extra.transition", 1));
        assertEquals(1, WorkRecordingJobScheduler.WORK.size());
        Intent work = WorkRecordingJobScheduler.WORK.get(0);
        assertEquals("geofence", work.getStringExtra("geofence"));
        assertEquals(1, work.getIntExtra("com.google.android.location.intent.extra.transition", -1));
    }

    /** The alarm whose PendingIntent has this request code. */
    private ShadowAlarmManager.ScheduledAlarm alarm(int requestCode) {
        // Scans every scheduled alarm and keeps the last one with this request code, so null means
        // none matched; alarms without a PendingIntent are skipped.
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == requestCode) found = alarm;
        }
        return found;
    }
}
