/*
 * Drives the Subscription tab (tab 3 of MiscActivity) and checks both the "subscription" record in
 * cp_master and the posts to subs_request.php. Each test starts with cleared preferences, a
 * registered user and whatever subscription record it writes itself, opens the tab with
 * openSubscription and reads the stored record back through subscription. The tests cover a valid
 * request, a malformed e-mail, a reset from a Rejected state and the change from Active to Expired
 * once the end date has passed. Requests are sent in the background, so each post is awaited with
 * TestSupport.waitFor before its fields are checked.
 */
package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Subscription tab (SubscriptionFragment in MiscActivity): a subscribe request goes to
 * subs_request.php and leaves the local status alone (only the app's answer path may make it
 * Active); a bad e-mail is refused; reset clears the record and posts "reset"; an Active
 * subscription past its end date is shown and stored as Expired.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * Server returned by TestSupport.setUp; subs_request.php posts are read from it.
     */
    private Main server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        // Preferences are emptied and committed synchronously so no subscription flags from
        // earlier tests remain.
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().clear().putBoolean("appFirstRun", false).commit();
        // The registered phone stored here is what the subscribe and reset posts send as phone.
        TestSupport.writeRegistration(app, "Ann Lee", "5550100", "ann@example.com");
    }

    /**
     * Builds and resumes MiscActivity on tab 3 and idles the main looper so the tab has shown the
     * stored status before a test reads it.
     */
    private MiscActivity openSubscription() {
        Intent intent = new Intent(app, MiscActivity.class).putExtra("TabNumber", 3);
        MiscActivity screen = Robolectric.buildActivity(MiscActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Parses the param text of the subscription record, taking column 0 of the cursor as that
     * text; in the first test the record exists only because the tab wrote it.
     */
    private JSONObject subscription() throws Exception {
        return new JSONObject(CitizensPatrolServer.getInstance(app).getCpParamByTag("subscription").getString(0));
    }

    private String text(MiscActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void subscribeSendsRequestButStatusStays() throws Exception {
        MiscActivity screen = openSubscription();
        // With no subscription record written, the tab shows Inactive.
        assertEquals("Inactive", text(screen, R.id.statusText));
        ((EditText) screen.findViewById(R.id.orgInput)).setText("GRP7");
        ((EditText) screen.findViewById(R.id.groupIdInput)).setText("group@example.com");
        screen.findViewById(R.id.actionButton).performClick();

        // The post is sent off the main thread, so the looper is idled until the server logs it.
        assertTrue("subs_request.php not received", TestSupport.waitFor(() -> server.last("subs_request.php") != null, 10000));
        Main.Request post = server.last("subs_request.php");
        assertEquals("subscribe", post.param("request_type"));
        assertEquals("GRP7", post.param("group_id"));
        assertEquals("group@example.com", post.param("email"));
        // phone comes from the stored registration, not from the form.
        assertEquals("5550100", post.param("phone"));

        // The entered group id and e-mail are saved locally with the request, yet subs_status
        // keeps its earlier value.
        JSONObject stored = subscription();
        assertEquals("GRP7", stored.getString("subs_grp_id"));
        assertEquals("group@example.com", stored.getString("subs_email"));
        // the request alone never makes the subscription Active
        assertEquals("Inactive", stored.getString("subs_status"));
    }

    @Test
    public void badEmailIsRefused() throws Exception {
        MiscActivity screen = openSubscription();
        ((EditText) screen.findViewById(R.id.orgInput)).setText("GRP7");
        ((EditText) screen.findViewById(R.id.groupIdInput)).setText("not-an-address");
        // A value without the form of an e-mail address fails the check, so the alert below
        // appears and nothing is posted.
        screen.findViewById(R.id.actionButton).performClick();
        assertEquals("Please check the details entered.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The pause gives a background post time to arrive, so a null here means none was sent.
        Thread.sleep(300);
        assertNull(server.last("subs_request.php"));
    }

    @Test
    public void resetClearsAndPostsReset() throws Exception {
        // A Rejected record with group, e-mail and end date gives the reset something to clear.
        TestSupport.writeRecord(app, "subscription", new JSONObject().put("subs_status", "Rejected")
                .put("subs_grp_id", "GRP7").put("subs_email", "group@example.com").put("end_date", "2030-01-01"));
        MiscActivity screen = openSubscription();
        assertEquals("Rejected", text(screen, R.id.statusText));
        // Ticking resetCheck relabels the action button Reset Subscription; pressing it then posts
        // request_type reset.
        screen.findViewById(R.id.resetCheck).performClick();
        assertEquals("Reset Subscription", text(screen, R.id.actionButton));
        screen.findViewById(R.id.actionButton).performClick();

        assertTrue(TestSupport.waitFor(() -> server.last("subs_request.php") != null, 10000));
        assertEquals("reset", server.last("subs_request.php").param("request_type"));
        // After reset the status is Inactive and group id and end date are empty strings; they
        // must still be present, since JSONObject.getString throws on a missing key.
        JSONObject stored = subscription();
        assertEquals("Inactive", stored.getString("subs_status"));
        assertEquals("", stored.getString("subs_grp_id"));
        assertEquals("", stored.getString("end_date"));
        // The tab restarts MiscActivity on tab 3 and finishes the current instance, so the next
        // screen loads the cleared record.
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(MiscActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(3, again.getIntExtra("TabNumber", -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void activePastEndDateTurnsExpired() throws Exception {
        // An Active record whose end date is already past.
        TestSupport.writeRecord(app, "subscription", new JSONObject().put("subs_status", "Active")
                .put("subs_grp_id", "GRP7").put("end_date", "2020-01-01"));
        MiscActivity screen = openSubscription();
        // Opening the tab is enough: the label, the details text and the stored subs_status all
        // change to Expired.
        assertEquals("Expired", text(screen, R.id.statusText));
        assertTrue(text(screen, R.id.detailsText).startsWith("Your subscription has expired."));
        assertEquals("Expired", subscription().getString("subs_status"));
        // a new request is allowed again once expired
        screen.findViewById(R.id.groupCheck).performClick();
        ((EditText) screen.findViewById(R.id.orgInput)).setText("GRP7");
        ((EditText) screen.findViewById(R.id.groupIdInput)).setText("group@example.com");
        // The test ticks groupCheck before filling the form; the post is accepted, yet the stored
        // status stays Expired because a request alone does not change it.
        screen.findViewById(R.id.actionButton).performClick();
        assertTrue(TestSupport.waitFor(() -> server.last("subs_request.php") != null, 10000));
        assertEquals("Expired", subscription().getString("subs_status"));
    }
}
