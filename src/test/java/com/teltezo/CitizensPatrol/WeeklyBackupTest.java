package com.teltezo.CitizensPatrol;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The weekly database backup that the scheduled job starts for a registered user: the first run only
 * seeds the date; a week later the database reaches db_Backup.php and the date moves on. (Its own class:
 * the app's database helper is a process-wide singleton, so only a class's first test finds the
 * database file under that test's data directory, where the backup reads it.)
 */
@RunWith(RobolectricTestRunner.class)
public class WeeklyBackupTest {
    private SharedPreferences prefs;
    private sharedJobService service;
    private JobParameters params;

    @After
    public void tearDown() throws Exception {
        service.onStopJob(params);
        do {
            prefs.edit().putBoolean("isJobServiceRunning", false).putBoolean("isFGserviceRunning", false).commit();
            Thread.sleep(1000);
        } while (prefs.getBoolean("isJobServiceRunning", false));
    }

    private void runJob(JobScheduler scheduler) {
        if (service != null) service.onStopJob(params);
        params = JobServiceTest.parametersOf(scheduler, 34247237);
        service = Robolectric.buildService(sharedJobService.class).create().get();
        service.onStartJob(params);
    }

    @Test
    public void weeklyBackupStartsFromJob() throws Exception {
        Main server = TestSupport.setUp(this);
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        TestSupport.writeRecord(app, "defaults", new JSONObject().put("serviceDelayInt", "100"));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        AppUtils.setupJobService(34247237, true, 900, false, "test");

        // no backup date yet: one is seeded, nothing is sent
        runJob(scheduler);
        assertTrue(prefs.contains("serverBackupDate"));
        assertNull(server.last("db_Backup.php"));

        // more than a week since the last one: the database goes to db_Backup.php
        String old = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        prefs.edit().putString("serverBackupDate", old).commit();
        runJob(scheduler);
        assertTrue("backup not received", TestSupport.waitFor(() -> server.backup("5550100.db") != null, 10000));
        assertTrue(TestSupport.waitFor(() -> !old.equals(prefs.getString("serverBackupDate", old)), 10000));
        assertEquals(1, server.received("db_Backup.php").size());
        assertEquals("Auto", server.last("db_Backup.php").param("mode"));
    }
}
