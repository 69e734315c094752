/*
 * Robolectric tests of what MainActivity does when launched, checked through its tabs, its shown
 * dialogs, the stored records it rewrites and the posts the test server receives. Each test first
 * writes the stored records and preferences that steer start-up. It then starts the screen and
 * idles the main looper so that posted start-up work has run. After that it reads the outcome back
 * through the helpers below. The unregistered case instead follows the started intent into
 * MiscActivity.
 */
package com.teltezo.CitizensPatrol;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1, app start: MainActivity as the launcher builds its tabs for a registered user and sends an
 * unregistered one to MiscActivity's welcome tab; on the way it re-evaluates the subscription, shows
 * its start-up dialogs and re-posts the registration after three days.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Test server; its last(endpoint) gives the newest request or null, and reset() clears what it
     * recorded.
     */
    private Main server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity start(Intent intent) {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs work the screen posted to the main thread during start-up, such as dialogs
        // and tab set-up, before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String record(String tag, String key) throws Exception {
        // Reads the JSON kept under a record tag; optString gives "" for a missing key, which
        // subscriptionStatusFollowsEndDate relies on for the cleared message.
        try (Cursor c = CitizensPatrolServer.getInstance(RuntimeEnvironment.getApplication()).getCpParamByTag(tag)) {
            return new JSONObject(c.getString(c.getColumnIndexOrThrow("param"))).optString(key);
        }
    }

    private static List<String> dialogTitles() {
        List<String> titles = new ArrayList<>();
        // String.valueOf turns a missing title into "null" rather than failing.
        for (Dialog d : ShadowDialog.getShownDialogs()) titles.add(String.valueOf(shadowOf(d).getTitle()));
        return titles;
    }

    /**
     * Formats today shifted by offset days in the given pattern, e.g. offset -1 gives yesterday;
     * Locale.US keeps month names in English.
     */
    private static String day(int offset, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    @Test
    public void registeredUserGetsMainTabs() throws Exception {
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        MainActivity screen = start(new Intent(app, MainActivity.class));

        assertFalse(screen.isFinishing());
        ViewPager pager = screen.findViewById(R.id.viewPager);
        // A registered user gets exactly these four tabs in this order, opened on the first.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Home", pager.getAdapter().getPageTitle(0));
        assertEquals("My Location", pager.getAdapter().getPageTitle(1));
        assertEquals("Geofence", pager.getAdapter().getPageTitle(2));
        assertEquals("Group Broadcast", pager.getAdapter().getPageTitle(3));
        assertEquals(4, ((TabLayout) screen.findViewById(R.id.tabs)).getTabCount());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void vehicleTrackerTabOnlyWhenEnabled() throws Exception {
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        // The Vehicle Tracker tab is added only when this stored option reads "true".
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("VehicleTrackerOption", "true"));
        // The position_vehicleTracker action makes the screen open on the tracker tab, the fifth
        // one at index 4.
        MainActivity screen = start(new Intent("position_vehicleTracker").setClass(app, MainActivity.class));

        ViewPager pager = screen.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Vehicle Tracker", pager.getAdapter().getPageTitle(4));
        assertEquals(4, pager.getCurrentItem());
    }

    @Test
    public void unregisteredUserIsSentToWelcomeTab() {
        // on a device an activity that finishes in onCreate is not started or resumed
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).create().get();

        // Without a registration MainActivity finishes and hands over to MiscActivity, passing
        // welcomeTab as TabNumber.
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MiscActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(screen.welcomeTab, next.getIntExtra("TabNumber", -1));

        MiscActivity misc = Robolectric.buildActivity(MiscActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = misc.findViewById(R.id.viewPager);
        // MiscActivity has eight tabs, and the welcome tab is index 5.
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(5, pager.getCurrentItem());
        assertEquals("Welcome", pager.getAdapter().getPageTitle(pager.getCurrentItem()));

        // nothing to go back to: the app is left
        misc.onBackPressed();
        // Back on the welcome tab finishes MiscActivity without starting another activity.
        assertTrue(misc.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void subscriptionStatusFollowsEndDate() throws Exception {
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        // An end date of yesterday makes start-up rewrite the status to Expired and fill in a
        // message.
        TestSupport.writeRecord(app, "subscription", new JSONObject().put("subs_status", "Active").put("end_date", day(-1, "yyyy-MM-dd")));
        start(new Intent(app, MainActivity.class));
        assertEquals("Expired", record("subscription", "subs_status"));
        assertTrue(record("subscription", "message").startsWith("Your subscription has expired."));

        // This write holds no status, so the Active read back below is derived from an end date of
        // today, which still counts as valid; the message is cleared.
        TestSupport.writeRecord(app, "subscription", new JSONObject().put("end_date", day(0, "yyyy-MM-dd")));
        start(new Intent(app, MainActivity.class));
        assertEquals("Active", record("subscription", "subs_status"));
        assertEquals("", record("subscription", "message"));
    }

    @Test
    public void startUpDialogs() throws Exception {
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        TestSupport.writeRecord(app, "HelpRegistrationData", new JSONObject().put("isPremium", "false"));
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("VehicleTrackerOption", "true"));
        // A pending Backup in this preference is what shows the backup dialog.
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().putString("bkupRestoreStatus", "Backup").apply();

        MainActivity screen = start(new Intent(app, MainActivity.class));

        List<String> titles = dialogTitles();
        assertTrue(titles.toString(), titles.contains("Data Backup in Progress!"));
        // free version, not exempt, no active subscription: the prompt, and the tracker is switched off
        assertTrue(titles.toString(), titles.contains("Paid Subscription/Pro Version Required:"));
        // Besides the prompt, start-up sets subsExpired and rewrites VehicleTrackerOption to
        // false, so only four tabs are built although the option was true beforehand.
        assertTrue(app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).getBoolean("subsExpired", false));
        assertEquals("false", record("HelpRequestData", "VehicleTrackerOption"));
        assertEquals(4, ((ViewPager) screen.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    @Test
    public void helpReminderInsteadOfSubscriptionPrompt() throws Exception {
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        TestSupport.writeRecord(app, "HelpRegistrationData", new JSONObject().put("isPremium", "false"));
        // An open help request dated three days ago brings up its reminder, and in that case the
        // subscription prompt is not shown.
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("myHelpStatus", "true").put("helpDate", day(-3, "dd-MMM-yyyy")));

        start(new Intent(app, MainActivity.class));

        List<String> titles = dialogTitles();
        assertTrue(titles.toString(), titles.contains("Help Request!"));
        assertFalse(titles.toString(), titles.contains("Paid Subscription/Pro Version Required:"));
    }

    @Test
    public void registrationRepostedAfterThreeDays() throws Exception {
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        // A registration older than three days (five here) makes start-up re-post it silently to
        // register.php.
        TestSupport.writeRecord(app, "HelpRegistrationData", new JSONObject().put("registerDate", day(-5, "MM/dd/yyyy hh:mm:ss a")));
        // The stored location supplies my_latitude and the dtm value, which is reformatted into
        // yyyy-MM-dd HH:mm:ss before posting.
        TestSupport.writeRecord(app, "location", new JSONObject().put("latitude", "40.5").put("longitude", "-74.25").put("date", "16-Dec-26 10:15:30"));

        start(new Intent(app, MainActivity.class));

        assertTrue("register.php not received", TestSupport.waitFor(() -> server.last("register.php") != null, 10000));
        Main.Request post = server.last("register.php");
        assertEquals("Ann", post.param("name"));
        assertEquals("5550100", post.param("phone"));
        assertEquals("Yes", post.param("silentRegister"));
        assertEquals("40.5", post.param("my_latitude"));
        assertEquals("2026-12-16 10:15:30", post.param("dtm"));
        // After posting, registerDate is rewritten to now; only the MM/dd/yyyy part is compared,
        // because the time differs between write and read.
        assertEquals(day(0, "MM/dd/yyyy"), record("HelpRegistrationData", "registerDate").substring(0, 10));

        // within three days nothing is posted again
        server.reset();
        start(new Intent(app, MainActivity.class));
        // A plain 1.5 second pause to let an unwanted post arrive before asserting that none did.
        TestSupport.waitFor(() -> false, 1500);
        assertEquals(null, server.last("register.php"));
    }
}
