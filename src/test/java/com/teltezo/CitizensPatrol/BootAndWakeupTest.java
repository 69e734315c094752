package com.teltezo.CitizensPatrol;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Boot (job 18): BroadcastReceiver_Boot, once turned on, hands BOOT_COMPLETED to
 * sharedLocationJobIntentService, which re-arms the 30-minute wake-up alarm and the one-off job;
 * the alarm going off reaches the service again through BroadcastReceiver_Location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkRecordingJobScheduler.class)
public class BootAndWakeupTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        WorkRecordingJobScheduler.WORK.clear();
    }

    @Test
    public void bootReArmsWakeupAlarmAndJob() throws Exception {
        ComponentName boot = new ComponentName(app, BroadcastReceiver_Boot.class);
        AppUtils.enableBootReceiver();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

        new BroadcastReceiver_Boot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, WorkRecordingJobScheduler.WORK.size());
        Intent work = WorkRecordingJobScheduler.WORK.get(0);
        assertEquals("boot", work.getStringExtra("boot"));

        Robolectric.buildService(sharedLocationJobIntentService.class).create().get().onHandleWork(work);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm wakeup = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == 5365) wakeup = alarm;
        }
        assertNotNull("wake-up alarm 5365", wakeup);
        assertEquals(AlarmManager.RTC_WAKEUP, wakeup.type);
        assertEquals(1800000, wakeup.interval);
        Intent alarmIntent = shadowOf(wakeup.operation).getSavedIntent();
        assertEquals(BroadcastReceiver_Location.class.getName(), alarmIntent.getComponent().getClassName());

        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(55279487);
        assertNotNull("job 55279487", job);
        assertEquals(sharedJobService.class.getName(), job.getService().getClassName());
        assertEquals(10000, job.getMinLatencyMillis());
        assertTrue(job.getExtras().getBoolean("forceRun"));

        // the alarm goes off: the location receiver wakes the service
        new BroadcastReceiver_Location().onReceive(app, alarmIntent);
        assertEquals(2, WorkRecordingJobScheduler.WORK.size());
        assertEquals("wakeup", WorkRecordingJobScheduler.WORK.get(1).getStringExtra("wakeup"));
    }

    @Test
    public void otherBroadcastsStartNothing() {
        new BroadcastReceiver_Boot().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        new BroadcastReceiver_Location().onReceive(app, new Intent());
        assertTrue(WorkRecordingJobScheduler.WORK.isEmpty());
    }
}
