/*
 * Checks the Home tab of MainActivity. Pressing help with a stored location posts
 * help_request.php, reports a TrackMe session to trackme.php, stores its summary row and dials the
 * stored emergency number unless test mode is ticked. Without a location only a toast appears, and
 * the help-status button answers with a toast or with alert2. setUp stores a registration with
 * emergency and friend numbers, stubs the Geocoder with one address, grants CALL_PHONE and reports
 * telephony with a ready SIM, and each test then decides whether to store a location before start
 * builds the activity.
 */
package com.teltezo.CitizensPatrol;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8, the Home tab (MainFragment): the help button sends the request (help_request.php), starts
 * its TrackMe session (trackme.php) and dials the emergency service unless in test mode; without a
 * location it refuses; the help-status button tells what is active.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Main server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        TestSupport.writeRecord(app, "HelpRegistrationData", new JSONObject().put("defEmerPolice", "911")
                .put("PrefMyF1Phone", "5550111").put("PrefMyF2Phone", "5550122"));
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Test Street");
        address.setLocality("Springfield");
        address.setAdminArea("IL");
        address.setCountryName("USA");
        shadowOf(new Geocoder(app)).setFromLocation(Collections.singletonList(address));
        // Permission, telephony feature and ready SIM are set so that a started ACTION_CALL can be
        // observed on the application.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
    }

    /**
     * Clearing intents started during startup means getNextStartedActivity later returns only what
     * a click started.
     */
    private MainActivity start() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        return screen;
    }

    /**
     * The app's toasts use a custom view, so the text is read from its toastText view; returns
     * null when no toast has been shown.
     */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
    }

    /**
     * The stored date has a day-month, two-digit-year form; the request reformats it, so it
     * reaches the server as dtm in year-month-day order with a four-digit year and the same time.
     */
    private void writeLocation() throws Exception {
        TestSupport.writeRecord(app, "location", new JSONObject().put("latitude", "40.5").put("longitude", "-74.25")
                .put("date", "16-Dec-26 10:15:30"));
    }

    @Test
    public void helpRequestPostsTracksAndCalls() throws Exception {
        writeLocation();
        MainActivity screen = start();

        ((Button) screen.findViewById(R.id.helpButton)).performClick();

        assertTrue("help_request.php not received", TestSupport.waitFor(() -> server.last("help_request.php") != null, 10000));
        Main.Request help = server.last("help_request.php");
        assertEquals("i_need_help", help.param("help_type"));
        assertEquals("robolectric", help.param("device"));
        assertEquals("Ann", help.param("my_name"));
        assertEquals("5550111", help.param("f1_phone"));
        assertEquals("40.5", help.param("my_latitude"));
        assertEquals("false", help.param("testmode"));
        assertEquals("2026-12-16 10:15:30", help.param("dtm"));
        assertTrue("trackme.php not received", TestSupport.waitFor(() -> server.last("trackme.php") != null, 10000));
        // A normal request starts the TrackMe session as help_new, and exactly one summary row is
        // stored locally.
        assertEquals("help_new", server.last("trackme.php").param("trackMeStatus"));
        try (Cursor rows = CitizensPatrolServer.getInstance(app).getTrackmeSummaryList()) {
            assertEquals(1, rows.getCount());
        }

        // The next started intent on the application is the call to the stored emergency number;
        // the status text then shows the active request and the help button reads Cancel Help.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:911", call.getDataString());
        assertTrue(((TextView) screen.findViewById(R.id.statusText)).getText().toString().contains("Your request for help is active."));
        assertEquals("Cancel Help", ((Button) screen.findViewById(R.id.helpButton)).getText().toString());
    }

    @Test
    public void testModeRequestCallsNobody() throws Exception {
        writeLocation();
        MainActivity screen = start();

        ((CheckBox) screen.findViewById(R.id.testModeCheckBox)).performClick();
        ((Button) screen.findViewById(R.id.helpButton)).performClick();

        // Ticking test mode sends testmode true and help_new_test, and no call is started; the
        // next intent may be null or some other action.
        assertTrue(TestSupport.waitFor(() -> server.last("help_request.php") != null, 10000));
        assertEquals("true", server.last("help_request.php").param("testmode"));
        assertTrue(TestSupport.waitFor(() -> server.last("trackme.php") != null, 10000));
        assertEquals("help_new_test", server.last("trackme.php").param("trackMeStatus"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue(next == null || !Intent.ACTION_CALL.equals(next.getAction()));
    }

    @Test
    public void noLocationNoRequest() throws Exception {
        MainActivity screen = start();

        ((Button) screen.findViewById(R.id.helpButton)).performClick();

        assertEquals("Unable to determine your location and hence cannot send Help Request!!", lastToast());
        // A condition that never holds makes waitFor a one-second wait, giving a stray post time
        // to arrive before checking that none came.
        TestSupport.waitFor(() -> false, 1000);
        assertNull(server.last("help_request.php"));
    }

    @Test
    public void helpStatusTellsWhatIsActive() throws Exception {
        MainActivity screen = start();
        // nothing is active, so the status line is hidden
        assertEquals(View.GONE, screen.findViewById(R.id.statusText).getVisibility());
        ((Button) screen.findViewById(R.id.helpStatusButton)).performClick();
        assertEquals("Currently no help request is active!!", lastToast());

        // helpRequesterStatus true means another person's request is active, so after start
        // reloads the record the status button opens generic_alert with alert2 instead of a toast.
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("helpRequesterStatus", "true")
                .put("HelpRequesterName", "Bob"));
        screen = start();
        ((Button) screen.findViewById(R.id.helpStatusButton)).performClick();
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(generic_alert.class.getName(), alert.getComponent().getClassName());
        assertEquals("alert2", alert.getStringExtra("alertType"));
    }
}
