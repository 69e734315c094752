/*
 * Drives the ContactTracking and location_history activities under Robolectric against a local
 * HTTP server, checking both the requests those screens post and the rows they leave in the app's
 * database. setUp registers Ann as the local user, registers Dee on the server through a direct
 * form post and fixes the geocoder's answer, so every test starts from the same accounts and
 * address. Contact tests open the screen, pick a row with select, press a button and then wait on
 * the latest contactTracker.php request. Location tests seed two saved places through openHistory
 * and read them back with stored. records is only used to reload tables.
 */
package com.teltezo.CitizensPatrol;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Geofence tab's list screens. ContactTracking: contacts are added and edited through
 * generic_alert alert11, deleted, disabled and mapped; contactTracker.php's reply comes back as the
 * refresh_contactTracker broadcast and updates the row. location_history: the saved locations with
 * their details, map, share link, edit (name and geofence radius) and delete (the geofence switch:
 * GeofenceRegistrationTest).
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceListsTest {
    /**
     * Returned by TestSupport.setUp; its last and received methods let tests read what the app
     * posted.
     */
    private Main server;
    private Application app;
    private CitizensPatrolServer db;
    /**
     * Built with get() and never taken through onCreate; only its loadMaster call and row arrays
     * are used, to read tables the screens wrote.
     */
    private generic_alert records;
    /**
     * Set only by openHistory, and kept so a test can pause and resume the history screen around
     * the map activity.
     */
    private ActivityController<location_history> historyScreen;
    private location_history history;
    private ListView list;

    /** A form post straight to the stand-in (registers the other phone there). */
    private static void post(String endpoint, String body) throws IOException {
        // Sends the body as UTF-8 form data and reads the whole reply, so the request has finished
        // before setUp goes on.
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.baseUrl() + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        c.getInputStream().readAllBytes();
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        db = CitizensPatrolServer.getInstance(app);
        // Ann's phone 5550100 is the second half of the pair stored for an added contact.
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        post("register.php", "name=Dee&phone=5550122");
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Test Street");
        address.setCountryName("USA");
        // Reverse-geocoding calls in the app get this single address.
        shadowOf(new Geocoder(app)).setFromLocation(Collections.singletonList(address));
        records = Robolectric.buildActivity(generic_alert.class).get();
        // Reset here because the static flag could otherwise carry a map pick from an earlier test
        // into this one.
        AppUtils.mapLocationSelected = false;
    }

    private ContactTracking open() {
        // setup runs the screen through create, start and resume, so the list is already filled
        // when it is returned.
        Intent intent = new Intent(app, ContactTracking.class).putExtra("RowNumber", -1).putExtra("optionType", "mngContactTracking");
        return Robolectric.buildActivity(ContactTracking.class, intent).setup().get();
    }

    private static void select(ContactTracking screen, int position) {
        ListView list = screen.findViewById(android.R.id.list);
        // populateItems lays out the list's children, so getChildAt returns real row views.
        shadowOf(list).populateItems();
        // Clicking the row's a12 view marks that contact as selected for the edit, delete and map
        // buttons.
        list.getChildAt(position).findViewById(R.id.a12).performClick();
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // The app's toasts carry a custom view, so the text is read from its toastText view.
        return ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
    }

    private Main.Request waitPost(String flag) throws InterruptedException {
        // Polls for up to 10000 ms until the newest contactTracker.php request carries the wanted
        // actionFlag, so an older request with another flag does not count.
        assertTrue(TestSupport.waitFor(() -> server.last("contactTracker.php") != null
                && flag.equals(server.last("contactTracker.php").param("actionFlag")), 10000));
        return server.last("contactTracker.php");
    }

    private void storeContact(int id, String type, String phone, String status) {
        // 999 and Year sit in the duration columns that the add test reads as 11 and 12.
        db.insertContactTracking(id, "", type, "", phone, "16-Dec-2026", "10:00:00", "40.6", "-74.2", "0",
                status, 999, "Year", "2026-Dec-16 10:00:00", "3026-Dec-16 10:00:00");
    }

    @Test
    public void addedContactIsUpdatedFromTheServersReply() throws Exception {
        ContactTracking screen = open();
        // id1 is the add button; it starts generic_alert with alert11 and Request instead of
        // changing the list itself.
        screen.findViewById(R.id.id1).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals("alert11", add.getStringExtra("alertType"));
        assertEquals("Request", add.getStringExtra("subType"));

        // The started intent is replayed into a real generic_alert, so the form filled in is the
        // one the screen asked for.
        ActivityController<generic_alert> alert = Robolectric.buildActivity(generic_alert.class, add).setup();
        ((EditText) alert.get().findViewById(R.id.fd_edit)).setText("5550122");
        ((EditText) alert.get().findViewById(R.id.durationEdit)).setText("3");
        alert.get().findViewById(R.id.pos_button).performClick();

        assertEquals("add", waitPost("add").param("actionFlag"));
        // The table is reloaded on every poll because the row is only updated after the server
        // replies; Dee in column 3 is the name registered for 5550122.
        assertTrue(TestSupport.waitFor(() -> {
            records.loadMaster("ContactTracking");
            return records.contactTrackingRowCount == 1 && "Dee".equals(records.contactTrackingRows[0][3]);
        }, 10000));
        String[] row = records.contactTrackingRows[0];
        assertEquals("InApproval", row[10]);
        // Column 1 joins the contact's phone and Ann's: 5550122 followed by 5550100.
        assertEquals("55501225550100", row[1]);
        assertEquals("3", row[11]);
        // The 3 typed in the duration field is stored with the unit Minute.
        assertEquals("Minute", row[12]);
        assertEquals("Request sent to Dee", lastToast());
        ListView list = screen.findViewById(android.R.id.list);
        // The open screen shows the new row without being reopened.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void editOfTheSelectedContactOpensAlert11() {
        storeContact(3, "Request", "5550122", "Active");
        ContactTracking screen = open();
        // With nothing selected, edit (id7) only shows a toast and starts nothing.
        screen.findViewById(R.id.id7).performClick();
        assertEquals("Please select a contact to edit!!", lastToast());

        select(screen, 0);
        screen.findViewById(R.id.id7).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals("alert11", edit.getStringExtra("alertType"));
        assertEquals("edit", edit.getStringExtra("type"));
        // The id extra is the stored row id 3, not the list position 0.
        assertEquals(3, edit.getIntExtra("id", -1));
    }

    @Test
    public void deleteRemovesTheSelectedContact() throws Exception {
        storeContact(3, "Request", "5550122", "InApproval");
        ContactTracking screen = open();
        select(screen, 0);
        screen.findViewById(R.id.id12).performClick();

        Main.Request post = waitPost("Delete");
        // The delete post names the row by update_id and the contact by requesterPhone.
        assertEquals("3", post.param("update_id"));
        assertEquals("5550122", post.param("requesterPhone"));
        records.loadMaster("ContactTracking");
        assertEquals(0, records.contactTrackingRowCount);
    }

    @Test
    public void deleteAfterSwitchingTypeKeepsTheHiddenContact() throws Exception {
        storeContact(3, "Request", "5550122", "InApproval");
        ContactTracking screen = open();
        select(screen, 0);
        ((RadioGroup) screen.findViewById(R.id.id5)).check(R.id.id4);
        screen.findViewById(R.id.id12).performClick();

        // No post is expected, so there is nothing to wait on; the pause gives a stray post time
        // to arrive before the server is checked.
        Thread.sleep(300);
        assertTrue(server.received("contactTracker.php").isEmpty());
        records.loadMaster("ContactTracking");
        assertEquals(1, records.contactTrackingRowCount);
    }

    @Test
    public void switchDisablesAnActiveShare() throws Exception {
        storeContact(5, "Share", "5550122", "Active");
        ContactTracking screen = open();
        ((RadioGroup) screen.findViewById(R.id.id5)).check(R.id.id4);
        ListView list = screen.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        // id49 is the row's own switch and acts on its row without a prior select.
        list.getChildAt(0).findViewById(R.id.id49).performClick();

        // Switching off an Active share posts Disabled as both actionFlag and requesterStatus, and
        // the stored status in column 10 follows.
        Main.Request post = waitPost("Disabled");
        assertEquals("Disabled", post.param("requesterStatus"));
        assertEquals("Share", post.param("requestType"));
        records.loadMaster("ContactTracking");
        assertEquals("Disabled", records.contactTrackingRows[0][10]);
    }

    @Test
    public void mapShowsTheSelectedContact() {
        storeContact(3, "Request", "5550122", "Active");
        ContactTracking screen = open();
        select(screen, 0);
        screen.findViewById(R.id.id11).performClick();

        Intent map = shadowOf(app).getNextStartedActivity();
        String url = map.getStringExtra("url");
        // The map page is served from the base URL with its CitizensPatrol/prod/src/ part replaced
        // by CP/.
        assertTrue(url, url.startsWith(TestSupport.baseUrl().replace("CitizensPatrol/prod/src/", "CP/") + "my_location.html?k="));
        // k is Base64 without padding or line wraps; decoded, it is an ampersand-separated query.
        String query = new String(Base64.decode(Uri.parse(url).getQueryParameter("k"), Base64.NO_PADDING | Base64.NO_WRAP));
        assertTrue(query, query.contains("&e=Request") && query.contains("&m=contactTracking") && query.endsWith("&s=p"));
    }


    /** location_history over two saved locations, Home and Gym. */
    private void openHistory() {
        // Row ids 1 and 5, radii 300 and 150, fence flag false; Home is listed first, so it is the
        // place shown in the detail views.
        db.insertLocationList(1, "Home", "16-Dec-2026", "10:00:00", "40.5", "-74.25", "0", "false", "300");
        db.insertLocationList(5, "Gym", "16-Dec-2026", "11:00:00", "40.6", "-74.3", "0", "false", "150");
        Intent intent = new Intent(app, location_history.class).putExtra("RowNumber", -1).putExtra("optionType", "loc_history");
        historyScreen = Robolectric.buildActivity(location_history.class, intent).setup();
        history = historyScreen.get();
        list = history.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
    }

    /**
     * Reloads CurrentLocation and returns the first row whose column 1 equals name, or null when
     * none does; tests use the null to show an old name is gone.
     */
    private String[] stored(String name) {
        records.loadMaster("CurrentLocation");
        for (int i = 0; i < records.currentLocationRowCount; i++) {
            if (records.currentLocationRows[i][1].equals(name)) return records.currentLocationRows[i];
        }
        return null;
    }

    private static String decodedK(String url) {
        return new String(Base64.decode(Uri.parse(url).getQueryParameter("k"), Base64.DEFAULT));
    }

    @Test
    public void listsTheLocationsAndMapsTheShownOne() {
        openHistory();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Home", ((TextView) history.findViewById(R.id.nameViewId)).getText().toString());
        assertEquals("16-Dec-2026", ((TextView) history.findViewById(R.id.firstDetailViewId)).getText().toString());
        // Only checks that some latitude is shown, not its format.
        assertFalse(((TextView) history.findViewById(R.id.latitudeViewId)).getText().toString().isEmpty());

        history.findViewById(R.id.mapButtonId).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals("Mapping: Home", map.getStringExtra("title"));
        assertTrue(map.getStringExtra("url").contains("/CP/my_location.html?k="));
        // Home's decoded link is its latitude, longitude and name, then m=Save_Loc and s=p, in
        // that order.
        assertEquals("&x=40.5&y=-74.25&n=Home&m=Save_Loc&s=p", decodedK(map.getStringExtra("url")));
    }

    @Test
    public void shareSendsTheSelectedLocationsLink() {
        openHistory();
        // Ticking row 1's checkbox selects Gym, the second seeded place.
        list.getChildAt(1).findViewById(R.id.checkBoxId).performClick();
        history.findViewById(R.id.shareButtonId).performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The started activity is a chooser; the send intent itself is inside its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Location Link for: Gym", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        // The body uses the registered user's name, Ann.
        assertTrue(body, body.contains("Ann has shared location link for: Gym") && body.contains("my_location.html?k="));
    }

    @Test
    public void editRenamesTheLocationAndSetsItsRadius() {
        openHistory();
        list.getChildAt(1).findViewById(R.id.checkBoxId).performClick();
        history.findViewById(R.id.editButtonId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's content is a LinearLayout whose child 1 is the name field and child 3 the
        // radius field.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(1)).setText("Gym North");
        EditText radius = (EditText) form.getChildAt(3);
        radius.setText("90");
        // A radius of 90 leaves the OK button disabled; 250 enables it.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        radius.setText("250");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued main-looper work, so the save and the list refresh finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        String[] row = stored("Gym North");
        // Column 9 holds the new radius and column 4 still holds Gym's latitude 40.6, so only the
        // name and radius changed.
        assertEquals("250", row[9]);
        assertEquals("40.6", row[4]);
        assertEquals(null, stored("Gym"));
        // The rename replaces the Gym row instead of adding one, so the count stays at 2.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void deleteRemovesTheSelectedLocation() {
        openHistory();
        list.getChildAt(1).findViewById(R.id.checkBoxId).performClick();
        history.findViewById(R.id.deleteButtonId).performClick();
        assertEquals(null, stored("Gym"));
        // Only Home remains.
        assertEquals(1, list.getAdapter().getCount());

        history.findViewById(R.id.editButtonId).performClick();
        // The delete cleared the selection, so edit reports that nothing is selected through the
        // message field.
        assertEquals("Please select a location to edit!!", history.message);
        // Laid out again because the rows changed after the delete.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.checkBoxId).performClick();
        history.findViewById(R.id.deleteButtonId).performClick();
        history.findViewById(R.id.mapButtonId).performClick();
        // With both places deleted, the map button only sets the empty message and starts no
        // activity.
        assertEquals("Saved Location History is empty!!", history.message);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pointPickedOnTheLocationsMapOpensAlert8() {
        openHistory();
        history.findViewById(R.id.mapButtonId).performClick();
        Intent mapIntent = shadowOf(app).getNextStartedActivity();
        // The history screen is paused while the map runs; the later resume is when it acts on the
        // pick.
        historyScreen.pause();
        map screen = Robolectric.buildActivity(map.class, mapIntent).setup().get();
        ((MapWebAppInterface) shadowOf((WebView) screen.findViewById(R.id.web_view)).getJavascriptInterface("Android"))
                .saveLocation("40.7", "-74.0");
        // Saving a point closes the map screen.
        assertTrue(screen.isFinishing());

        historyScreen.resume();
        Intent alert = shadowOf(app).getNextStartedActivity();
        // On resume the history screen opens alert8 with an empty type, and the picked latitude is
        // already in AppUtils.
        assertEquals("alert8", alert.getStringExtra("alertType"));
        assertEquals("", alert.getStringExtra("type"));
        assertEquals("40.7", AppUtils.mapLatitude);
    }
}
