/*
 * Opens generic_alert with the extras the app's screens pass and clicks its buttons, then checks
 * toasts, started activities, stored records and posts received by the server. setUp registers a
 * user and makes the shadow Geocoder return one fixed address. It also keeps an unstarted
 * generic_alert as a record accessor: loadMaster copies a named record into its fields, the test
 * edits them, and updateMaster writes them back. Posts are sent asynchronously, so waitPost polls
 * the server for up to 10 seconds. Started activities are popped most recent first, which sets the
 * order the tests read them in.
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
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.EditText;
import android.widget.RadioGroup;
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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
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
 * generic_alert, opened with the extras the app's screens send (alertType, id, type, subType):
 * each of the 11 alerts through its layout buttons (android:onClick acceptHelp / rejectHelp /
 * contactDeveloper), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericAlertTest {
    /**
     * Server returned by TestSupport.setUp; last(endpoint) gives the newest post to that endpoint,
     * or null.
     */
    private Main server;
    private Application app;
    /** An unstarted screen whose base-class fields write and read the stored records. */
    private generic_alert records;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Test Street");
        address.setLocality("Springfield");
        address.setAdminArea("IL");
        address.setCountryName("USA");
        // Every reverse-geocode lookup in the test returns this one address.
        shadowOf(new Geocoder(app)).setFromLocation(Collections.singletonList(address));
        // Built but never created; only its record fields and its loadMaster/updateMaster methods
        // are used.
        records = Robolectric.buildActivity(generic_alert.class).get();
        // Loading first keeps the record's other fields, so only latitude, longitude and date
        // change; the help posts later read 40.5 from here.
        records.loadMaster("location");
        records.locationLatitude = 40.5;
        records.locationLongitude = -74.25;
        records.locationDate = "16-Dec-26 10:15:30";
        records.updateMaster("location");
        // A static field, so a value left by another test in the same run would otherwise carry
        // over.
        AppUtils.mapLocationSelected = false;
    }

    private generic_alert open(String alertType, int id, String type, String subType) {
        Intent intent = new Intent(app, generic_alert.class).putExtra("alertType", alertType)
                .putExtra("id", id).putExtra("type", type).putExtra("subType", subType);
        // setup() takes the activity through create, start and resume, so its layout and extras
        // are processed before any click.
        return Robolectric.buildActivity(generic_alert.class, intent).setup().get();
    }

    private static void click(generic_alert screen, int id) {
        // performClick runs the handler named by android:onClick in the layout.
        screen.findViewById(id).performClick();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // The app's toasts use a custom view, so the text is read from its toastText view; null
        // when no toast has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
    }

    /**
     * Sets whether the user is requesting help and whether they are helping, and fixes the
     * requester id, name and position the alerts read; loading first keeps the rest of the record.
     */
    private void helpState(boolean requesting, boolean helping) {
        records.loadMaster("HelpRequestData");
        records.myHelpStatus = requesting;
        records.meAsHelperStatus = helping;
        records.helpRequestId = "R7";
        records.helpRequesterName = "Bob";
        records.currentLatitude = 40.6;
        records.currentLongitude = -74.2;
        records.updateMaster("HelpRequestData");
    }

    private Main.Request waitPost(String endpoint) throws InterruptedException {
        assertTrue(endpoint + " not received", TestSupport.waitFor(() -> server.last(endpoint) != null, 10000));
        return server.last(endpoint);
    }

    @Test
    public void alert1NewVersionOffersTheStore() throws Exception {
        TestSupport.writeRecord(app, "defaults", new JSONObject().put("newVersionMsg", "Version 21 is out"));
        // An id of -1 and empty type and subType are passed to the alerts that do not read them.
        generic_alert screen = open("alert1", -1, "", "");
        assertEquals("New Version Notification", ((TextView) screen.findViewById(R.id.rf_question)).getText().toString());
        assertEquals("Version 21 is out", ((TextView) screen.findViewById(R.id.rf_details)).getText().toString());
        click(screen, R.id.pos_button);
        // The positive button opens a market: URI for the app's own package.
        assertEquals("market://details?id=com.teltezo.CitizensPatrol", nextStarted().getDataString());
    }

    @Test
    public void alert2AcceptPostsHelperStatusAndOpensTheRequesterMap() throws Exception {
        helpState(false, false);
        generic_alert screen = open("alert2", -1, "", "");
        // The alert text includes the requester name from HelpRequestData.
        assertTrue(((TextView) screen.findViewById(R.id.rf_details)).getText().toString().contains("Bob"));
        click(screen, R.id.pos_button);

        Main.Request post = waitPost("helper_status.php");
        assertEquals("acceptHelp", post.param("help_type"));
        assertEquals("R7", post.param("requestID"));
        assertEquals("5550100", post.param("helperPhone"));
        records.loadMaster("HelpRequestData");
        records.loadMaster("StatisticsData");
        assertTrue(records.meAsHelperStatus);
        // Each accept increments the statistic once, so one click gives 1.
        assertEquals(1, records.statHelpRequestAccepted);
        Intent map = nextStarted();
        // The short class name can carry a leading dot, which is stripped before comparing.
        assertEquals("map", map.getComponent().getShortClassName().replace(".", ""));
        // The map page sits under a different path from the API base, so the expected prefix swaps
        // CitizensPatrol/prod/src/ for CP/ before helpRequesterData.html.
        assertTrue(map.getStringExtra("url").startsWith(TestSupport.baseUrl().replace("CitizensPatrol/prod/src/", "CP/") + "helpRequesterData.html?k="));
        assertEquals("Tracking: Bob", map.getStringExtra("title"));
    }

    @Test
    public void alert2RejectCountsAndPostsRejectHelp() throws Exception {
        helpState(false, false);
        click(open("alert2", -1, "", ""), R.id.neg_button);
        assertEquals("rejectHelp", waitPost("helper_status.php").param("help_type"));
        records.loadMaster("StatisticsData");
        assertEquals(1, records.statHelpRequestRejected);
    }

    @Test
    public void alert3CancelClosesTheOwnRequest() throws Exception {
        // Besides requesting help, the user has an open TrackMe session marked help_new, which the
        // cancel has to close.
        helpState(true, false);
        records.loadMaster("HelpRequestData");
        records.trackMeActive = true;
        records.trackMeStatus = "help_new";
        records.updateMaster("HelpRequestData");
        click(open("alert3", -1, "", ""), R.id.neg_button);

        Main.Request post = waitPost("help_request.php");
        assertEquals("i_need_help_cancel", post.param("help_type"));
        assertEquals("5550100", post.param("phone"));
        records.loadMaster("HelpRequestData");
        records.loadMaster("StatisticsData");
        assertFalse(records.myHelpStatus);
        assertEquals("help_closed", records.trackMeStatus);
        assertEquals(1, records.statHelpCancelled);
        // The Home tab is TabNumber 0.
        assertEquals(0, nextStarted().getIntExtra("TabNumber", -1));
    }

    @Test
    public void alert4HelperAsksForHelp() throws Exception {
        helpState(true, true);
        // The emergency number is stored with surrounding spaces, which the final check shows
        // trimmed in the tel: URI.
        TestSupport.writeRecord(app, "HelpRegistrationData", new JSONObject().put("defEmerPolice", " 911 "));
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("emerPolice", " 911 "));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The telephony feature, a ready SIM and CALL_PHONE together are what let the screen start
        // ACTION_CALL.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        click(open("alert4", -1, "", ""), R.id.neg_button);

        // The helper first withdraws as a helper and then sends its own help request.
        assertEquals("acceptRejectHelp", waitPost("helper_status.php").param("help_type"));
        Main.Request post = waitPost("help_request.php");
        assertEquals("i_need_help", post.param("help_type"));
        // my_latitude comes from the location record written in setUp.
        assertEquals("40.5", post.param("my_latitude"));
        records.loadMaster("HelpRequestData");
        records.loadMaster("StatisticsData");
        assertFalse(records.meAsHelperStatus);
        assertEquals(1, records.statHelpInitiated);
        assertTrue(records.trackMeActive);
        assertEquals("open", records.trackMeStatus);

        // startHelpRequest: the TrackMe session's point is stored under the key the history screens use
        records.loadMaster("TrackMeSummary");
        // Columns 2, 3 and 5 of the summary row, concatenated, form the key under which the detail
        // points are stored.
        assertEquals(1, records.trackMeSummaryRowCount);
        String[] summary = records.trackMeSummaryRows[0];
        assertEquals("Ann", summary[1]);
        try (Cursor points = CitizensPatrolServer.getInstance(app).getTrackmeDetailByKey(summary[2] + summary[3] + summary[5])) {
            assertEquals(1, points.getCount());
        }
        Main.Request trackMe = waitPost("trackme.php");
        assertEquals("help_new", trackMe.param("trackMeStatus"));
        // Robolectric reports its Build.DEVICE as "robolectric", which the app sends as the device
        // name.
        assertEquals("robolectric", trackMe.param("device"));
        assertEquals(summary[2], trackMe.param("start_date"));
        assertEquals("16-Dec-2026", trackMe.param("curr_date"));
        assertEquals("p", trackMe.param("server"));
        // The page prefix is built from the server's port; each link parameter is this prefix plus
        // a Base64-encoded query string.
        String trackmePage = "http://127.0.0.1:" + server.port() + "/CP/trackme.html?k=";
        String first = trackMe.param("f1_url");
        assertNotNull(first);
        assertTrue(first, first.startsWith(trackmePage));
        // Decoding the k value exposes the coordinates, the user name and the trailing server and
        // flag parameters checked below.
        String link = new String(Base64.decode(first.substring(trackmePage.length()), Base64.DEFAULT));
        assertTrue(link, link.startsWith("robolectric"));
        assertTrue(link, link.contains("&x=40.5&y=-74.25"));
        assertTrue(link, link.contains("&n=Ann"));
        assertTrue(link, link.endsWith("&s=p&f=1"));
        assertTrue(trackMe.param("f2_url"), trackMe.param("f2_url").startsWith(trackmePage));
        assertTrue(trackMe.param("url"), trackMe.param("url").startsWith(trackmePage));
        // the Home tab, started last, and before it the emergency call
        assertEquals(0, nextStarted().getIntExtra("TabNumber", -1));
        // getNextStartedActivity pops the most recent intent first, so the call intent comes after
        // the Home tab one.
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:911", call.getDataString());
    }

    @Test
    public void alert4WithoutALocationSendsNothing() throws Exception {
        helpState(true, true);
        // A latitude of 0 counts as no known location, so the alert only shows the refusal toast.
        records.locationLatitude = 0;
        records.updateMaster("location");
        click(open("alert4", -1, "", ""), R.id.neg_button);
        assertEquals("Unable to determine your location and hence cannot send Help Request!!", lastToast());
        // A condition that is never true makes waitFor simply wait 300 ms, giving any stray post
        // time to arrive before asserting that none did.
        TestSupport.waitFor(() -> false, 300);
        assertNull(server.last("help_request.php"));
    }

    @Test
    public void alert5CancelHelpPostsRejectHelp() throws Exception {
        helpState(false, true);
        click(open("alert5", -1, "", ""), R.id.neg_button);
        assertEquals("rejectHelp", waitPost("helper_status.php").param("help_type"));
        records.loadMaster("HelpRequestData");
        assertFalse(records.meAsHelperStatus);
    }

    @Test
    public void alert6DeactivatesTheAccount() throws Exception {
        generic_alert screen = open("alert6", -1, "", "");
        click(screen, R.id.pos_button);
        // The unregister post carries the registered phone, and the registration flag is cleared
        // locally.
        assertEquals("5550100", waitPost("unregister.php").param("phone"));
        records.loadMaster("HelpRegistrationData");
        assertFalse(records.appRegistered);

        // The same screen stays open; its neutral button then starts a chooser intent.
        click(screen, R.id.neu_button);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
    }

    @Test
    public void alert7ShowsTheLatestMessageAndDeletesIt() {
        CitizensPatrolServer db = CitizensPatrolServer.getInstance(app);
        // A received broadcast marked New, which the alert must show and then mark as read.
        db.insertGroupBroadcast(1, "Received", "Street watch", "16-Dec-2026", "10:00", "Meeting at 6", "Carl", "5550111",
                "", "", "3", "New", "No", "");
        generic_alert screen = open("alert7", -1, "Received", "");
        String text = ((TextView) screen.findViewById(R.id.rf_details)).getText().toString();
        assertTrue(text, text.contains("Meeting at 6") && text.contains("Carl"));
        try (Cursor row = db.getGroupBroadcastByMessageType("Received")) {
            // Opening the alert alone changes the row's status to Old.
            assertEquals("Old", row.getString(row.getColumnIndexOrThrow("broadcastRStatus")));
        }

        click(screen, R.id.neg_button);
        try (Cursor rows = db.getGroupBroadcastByMessageType("Received")) {
            // The query may return null once no row matches, so null counts as zero rows.
            assertEquals(0, rows == null ? 0 : rows.getCount());
        }
        Intent list = nextStarted();
        // After the delete, the screen opens the message list for the same type.
        assertEquals("Received", list.getStringExtra("type"));
    }

    @Test
    public void alert8SavesTheCurrentLocation() {
        generic_alert screen = open("alert8", -1, "", "");
        click(screen, R.id.pos_button);
        records.loadMaster("CurrentLocation");
        assertEquals(1, records.currentLocationRowCount);
        String[] row = records.currentLocationRows[0];
        // The default choice stores the place as Home at the setUp latitude, with geofence off and
        // a radius of 300.
        assertEquals("Home", row[1]);
        assertEquals(40.5, Double.parseDouble(row[4]), 0.0001);
        assertEquals("false", row[8]);
        assertEquals("300", row[9]);
        // The saved location then opens tab 2.
        assertEquals(2, nextStarted().getIntExtra("TabNumber", -1));
    }

    @Test
    public void alert8OtherNameIsRefusedWhenTheSubscriptionExpired() {
        // With subsExpired set, choosing the other location type is refused with the
        // limited-functionality toast and nothing is stored.
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().putBoolean("subsExpired", true).commit();
        generic_alert screen = open("alert8", -1, "ContactTracking", "");
        ((RadioGroup) screen.findViewById(R.id.location_type)).check(R.id.type_other);
        click(screen, R.id.pos_button);
        assertEquals(app.getString(R.string.limited_functionality_message), lastToast());
        records.loadMaster("CurrentLocation");
        assertEquals(0, records.currentLocationRowCount);
    }

    @Test
    public void alert9ResetClearsTheAppDataAndCancelGoesToSettings() {
        generic_alert screen = open("alert9", -1, "Settings", "");
        click(screen, R.id.neg_button);
        Intent settings = nextStarted();
        // Cancel opens MiscActivity at tab 0; the reset is tried on a second, freshly opened
        // screen.
        assertEquals("MiscActivity", settings.getComponent().getShortClassName().replace(".", ""));
        assertEquals(0, settings.getIntExtra("TabNumber", -1));

        click(open("alert9", -1, "Settings", ""), R.id.pos_button);
        // Reset removes the app's databases directory.
        assertFalse(new File(app.getDataDir(), "databases").exists());
    }

    @Test
    public void alert10RestoresTheBackupAndReRegisters() throws Exception {
        File live = new File(CitizensPatrolServer.getInstance(app).getWritableDatabase().getPath());
        // Copying the live database into the files directory under MyDBName.db gives the restore a
        // backup to read.
        Files.copy(live.toPath(), new File(app.getFilesDir(), "MyDBName.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The token saved here is expected as gcm_regid in the silent re-registration the restore
        // sends.
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().putString("fcmToken", "token-2").commit();
        click(open("alert10", -1, "Settings", ""), R.id.pos_button);

        Main.Request post = waitPost("register.php");
        assertEquals("Yes", post.param("silentRegister"));
        assertEquals("token-2", post.param("gcm_regid"));
        assertEquals("Restore Data Completed!!", lastToast());
    }

    @Test
    public void alert11RefusesMissingDurationOwnPhoneAndEmptyPhone() {
        generic_alert screen = open("alert11", -1, "add", "Share");
        ((EditText) screen.findViewById(R.id.fd_edit)).setText("5550122");
        // The duration is still empty, so this click stops at the duration check.
        click(screen, R.id.pos_button);
        assertEquals("Duration for location sharing is required!!", lastToast());

        ((EditText) screen.findViewById(R.id.durationEdit)).setText("1");
        ((EditText) screen.findViewById(R.id.fd_edit)).setText("5550100");
        // The phone matches the registered number, so it is refused as tracking yourself.
        click(screen, R.id.pos_button);
        assertEquals("You cannot track yourself!!", lastToast());

        ((EditText) screen.findViewById(R.id.fd_edit)).setText("");
        click(screen, R.id.pos_button);
        assertEquals("Contact Phone number is required!!", lastToast());
        // None of the three refusals closes the screen or stores a row.
        assertFalse(screen.isFinishing());
        records.loadMaster("ContactTracking");
        assertEquals(0, records.contactTrackingRowCount);
    }

    @Test
    public void alert11EditKeepsThePhoneAndUpdatesTheRow() throws Exception {
        // An existing row with id 4, status Active and a duration of 999, which the edit must
        // keep.
        CitizensPatrolServer.getInstance(app).insertContactTracking(4, "55501225550100", "Request", "Dee", "5550122", "", "",
                "0", "0", "0", "Active", 999, "Year", "2026-Dec-16 10:00:00", "3025-Dec-16 10:00:00");
        generic_alert screen = open("alert11", 4, "edit", "Request");
        EditText phone = screen.findViewById(R.id.fd_edit);
        assertEquals("5550122", phone.getText().toString());
        // In edit mode the phone is filled from the row and the field is disabled.
        assertFalse(phone.isEnabled());
        click(screen, R.id.pos_button);

        records.loadMaster("ContactTracking");
        assertEquals(1, records.contactTrackingRowCount);
        // Column 10 is the status, which the edit moves to InApproval.
        assertEquals("InApproval", records.contactTrackingRows[0][10]);
        Main.Request post = waitPost("contactTracker.php");
        assertEquals("edit", post.param("actionFlag"));
        // The post carries the row id as update_id and the stored duration unchanged.
        assertEquals("4", post.param("update_id"));
        assertEquals("999", post.param("requestDuration"));
        assertNotNull(post.param("validityDTM"));
    }
}
