package com.teltezo.CitizensPatrol;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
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
 * sharedJobService run as JobScheduler runs the job that AppUtils.setupJobService schedules: a forced
 * job hands over to the foreground service; an idle one (nothing active, a known position, the
 * foreground service running) does its own status work and re-arms the wake-up alarm; the weekly
 * database backup it starts reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class JobServiceTest {
    private static final SimpleDateFormat LONG_LOC = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US);

    private Main server;
    private Context app;
    private SharedPreferences prefs;
    private JobScheduler scheduler;
    private sharedJobService service;
    private JobParameters params;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        TestSupport.writeRecord(app, "defaults", new JSONObject().put("serviceDelayInt", "100"));
        TestSupport.writeRecord(app, "location", new JSONObject().put("latitude", "40.5").put("longitude", "-74.25"));
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.onStopJob(params);
        // a pass that was under way when the job stopped writes the running flag again
        int tries = 0;
        do {
            prefs.edit().putBoolean("isJobServiceRunning", false).putBoolean("isFGserviceRunning", false).commit();
            Thread.sleep(1000);
        } while (prefs.getBoolean("isJobServiceRunning", false) && ++tries < 10);
        assertFalse("the job's loop did not stop", prefs.getBoolean("isJobServiceRunning", false));
    }

    /** Runs the scheduled job as the system does: a new service, onStartJob with the job's extras. */
    private boolean runJob(int jobId) {
        params = parametersOf(scheduler, jobId);
        service = Robolectric.buildService(sharedJobService.class).create().get();
        return service.onStartJob(params);
    }

    /** The JobParameters the system hands the service for a pending job of sharedJobService. */
    static JobParameters parametersOf(JobScheduler scheduler, int jobId) {
        JobInfo job = scheduler.getPendingJob(jobId);
        assertNotNull("job " + jobId + " not scheduled", job);
        assertEquals(sharedJobService.class.getName(), job.getService().getClassName());
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, jobId), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, new Bundle()), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }

    private boolean foregroundServiceStarted() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        return started != null && sharedForegroundService.class.getName().equals(started.getComponent().getClassName());
    }

    @Test
    public void forcedJobHandsOverToForegroundService() throws Exception {
        AppUtils.setupJobService(55279487, false, 3, true, "test");
        assertEquals(3000, scheduler.getPendingJob(55279487).getMinLatencyMillis());

        assertTrue(runJob(55279487));

        assertTrue("foreground service not started", TestSupport.waitFor(this::foregroundServiceStarted, 10000));
        assertTrue("job not finished", TestSupport.waitFor(() -> shadowOf(service).getIsJobFinished(), 10000));
    }

    @Test
    public void idleJobDoesStatusWorkAndReArmsAlarm() throws Exception {
        String now = LONG_LOC.format(new Date());
        prefs.edit().putBoolean("isFGserviceRunning", true).putString("lastRunDate_FG", now)
                .putString("last_Loc_Date", now).commit();
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("myHelpStatus", "false").put("TrackMeActive", "false"));
        AppUtils.setupJobService(55279487, false, 15, false, "test");

        runJob(55279487);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue("wake-up alarm not armed", TestSupport.waitFor(() -> alarms.peekNextScheduledAlarm() != null, 10000));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // the host of the server in the defaults record (the stand-in) answered the ping
        assertTrue(prefs.getBoolean("isServerAvailable", false));
        assertEquals("wakeup", shadowOf(alarm.operation).getSavedIntent().getStringExtra("wakeup"));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() - 1000);
        assertTrue(prefs.getBoolean("isJobServiceRunning", false));
        // the running foreground service is left alone
        assertFalse(foregroundServiceStarted());
    }

    @Test
    public void weeklyBackupStartsFromJob() throws Exception {
        // the database helper is a process-wide singleton that keeps the first test's data directory;
        // the backup reads the file under this test's one, as on a device where both are the same
        File live = new File(CitizensPatrolServer.getInstance(app).getReadableDatabase().getPath());
        File here = app.getDatabasePath("MyDBName.db");
        if (!here.exists()) {
            here.getParentFile().mkdirs();
            Files.copy(live.toPath(), here.toPath());
        }
        AppUtils.setupJobService(34247237, true, 900, false, "test");

        // no backup date yet: one is seeded, nothing is sent
        runJob(34247237);
        assertTrue(prefs.contains("serverBackupDate"));
        assertNull(server.last("db_Backup.php"));
        service.onStopJob(params);

        // more than a week since the last one: the database goes to db_Backup.php
        String old = LONG_LOC.format(new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        prefs.edit().putString("serverBackupDate", old).commit();
        runJob(34247237);
        assertTrue("backup not received", TestSupport.waitFor(() -> server.backup("5550100.db") != null, 10000));
        assertTrue(TestSupport.waitFor(() -> !old.equals(prefs.getString("serverBackupDate", old)), 10000));
        assertEquals(1, server.received("db_Backup.php").size());
        assertEquals("Auto", server.last("db_Backup.php").param("mode"));
    }
}
