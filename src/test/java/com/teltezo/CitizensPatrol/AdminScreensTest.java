/*
 * Robolectric tests that drive admin_edit and waypoint_mgr against the local test server returned
 * by TestSupport.setUp and check both the posts it receives and the app's local database. setUp
 * registers the device as admin A1 of ORG1, both on the server and in the stored admin_Data and
 * subscription records. The posted parameters are read from those records. Admin tests open
 * admin_edit with intent extras, fill fields, click, and wait for adminFunctions.php. Waypoint
 * tests seed two stops through routeWayPoint.php, then refresh, select a row and update or delete
 * it. Every wait polls with a timeout rather than blocking.
 */
package com.teltezo.CitizensPatrol;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The vehicle tracker's admin screens for the organisation whose admin this device is:
 * admin_edit (RowNumber, managerType, optionType) adds, updates or deletes a route, driver or
 * vehicle through adminFunctions.php, and waypoint_mgr (org, route) fetches, renames and deletes
 * the route's stops through routeWayPoint.php, showing and applying each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {
    /**
     * Test HTTP server; last(endpoint) gives the newest request to that endpoint or null, and
     * received(endpoint) gives all of them.
     */
    private Main server;
    private Application app;
    /**
     * The app's local database; its server_requests table holds posts that have not been answered
     * yet, so a count of 0 means the reply came back.
     */
    private CitizensPatrolServer db;
    /**
     * Set only by openStops, for the waypoint tests.
     */
    private waypoint_mgr stops;
    private ListView list;

    /** A form post straight to the stand-in, for the server-side state a test starts from. */
    private static String post(String endpoint, String body) throws IOException {
        // The body goes out form-encoded, so callers must escape it themselves, as Stop%20A does
        // for a space.
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.baseUrl() + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the whole reply means the server has handled the post before the test goes on;
        // an error status makes getInputStream throw and fails the test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        db = CitizensPatrolServer.getInstance(app);
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Test Street");
        address.setCountryName("USA");
        // Any reverse geocoding lookup by the screens gets this one address instead of touching
        // the network.
        shadowOf(new Geocoder(app)).setFromLocation(Collections.singletonList(address));
        // Registers this device as Admin A1 of ORG1 on the server before any admin screen posts
        // for that organisation.
        post("vehicleRegister.php", "vehicleUserType=Admin&vehicleOrgCode=ORG1&vehicleAdmin=A1&name=Ann&phone=5550100");
        // These records feed adminOrgCode, adminCode, userID and subsGroupId in the posts checked
        // by addsANewRoute.
        TestSupport.writeRecord(app, "admin_Data", new JSONObject().put("adminOrg", "ORG1").put("adminCode", "A1")
                .put("adminUserid", "admin1"));
        TestSupport.writeRecord(app, "subscription", new JSONObject().put("subs_grp_id", "G1"));
    }

    /**
     * Tests pass row -1 for a New entry and row 0 for Update, which picks the single row they
     * inserted locally.
     */
    private admin_edit open(String managerType, String optionType, int row) {
        Intent intent = new Intent(app, admin_edit.class).putExtra("RowNumber", row)
                .putExtra("managerType", managerType).putExtra("optionType", optionType);
        // setup() runs create, start and resume, so the views exist before any field is typed
        // into.
        return Robolectric.buildActivity(admin_edit.class, intent).setup().get();
    }

    private static void type(admin_edit screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private Main.Request waitPost() throws InterruptedException {
        // Waits up to 10 seconds for the first matching post before reading it.
        assertTrue("adminFunctions.php not received", TestSupport.waitFor(() -> server.last("adminFunctions.php") != null, 10000));
        return server.last("adminFunctions.php");
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // The toast uses a custom layout, so its text is read from R.id.toastText in the toast's
        // view.
        return ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
    }

    @Test
    public void addsANewRoute() throws Exception {
        admin_edit screen = open("Route", "New", -1);
        // The posted parameters show that routeNameInput carries the route code and routeCodeInput
        // the description.
        type(screen, R.id.routeNameInput, "ROUTE1");
        type(screen, R.id.routeCodeInput, "Downtown loop");
        screen.findViewById(R.id.addUpdateButton).performClick();

        Main.Request post = waitPost();
        assertEquals("Route", post.param("vehicleAdminType"));
        assertEquals("New", post.param("OperationType"));
        assertEquals("ROUTE1", post.param("adminRouteCode"));
        assertEquals("Downtown loop", post.param("adminRouteDesc"));
        assertEquals("ORG1", post.param("adminOrgCode"));
        assertEquals("A1", post.param("adminCode"));
        assertEquals("G1", post.param("subsGroupId"));
        assertEquals("admin1", post.param("userID"));
        // The device value is what Robolectric reports for the build.
        assertEquals("robolectric", post.param("device"));
        // answered, the post leaves the queue
        assertTrue(TestSupport.waitFor(() -> db.getRowCount("server_requests") == 0, 10000));
    }

    @Test
    public void updatesAStoredDriver() throws Exception {
        // The driver is created on the server first, so the screen's Update has a server-side
        // driver to change.
        post("adminFunctions.php", "adminOrgCode=ORG1&adminCode=A1&vehicleAdminType=Driver&OperationType=New"
                + "&adminDriverCode=DRV01&adminDriverName=Dan&adminDriverLicense=LIC12345&adminDriverValidity=2027/01/31");
        // The local copy of the same driver is the row that open(..., 0) loads into the form.
        db.insertAdminDriver(1, "DRV01", "Dan", "5550133", "dan@example.com", "LIC12345", "2027/01/31", "", "");
        admin_edit screen = open("Driver", "Update", 0);
        EditText code = screen.findViewById(R.id.driverNameInput);
        assertEquals("DRV01", code.getText().toString());
        // On Update the driver code is shown but locked, so the key sent to the server cannot be
        // edited.
        assertFalse(code.isEnabled());
        type(screen, R.id.driverField3Input, "5550144");
        screen.findViewById(R.id.addUpdateButton).performClick();

        // A count of 2 is awaited because the seeding post also went to adminFunctions.php, and
        // last() alone could still return it.
        assertTrue(TestSupport.waitFor(() -> server.received("adminFunctions.php").size() == 2, 10000));
        Main.Request post = server.last("adminFunctions.php");
        assertEquals("Update", post.param("OperationType"));
        assertEquals("DRV01", post.param("adminDriverCode"));
        assertEquals("5550144", post.param("adminDriverPhone"));
        // The untouched validity field is posted as loaded from the stored row.
        assertEquals("2027/01/31", post.param("adminDriverValidity"));
        assertTrue(TestSupport.waitFor(() -> db.getRowCount("server_requests") == 0, 10000));
    }

    @Test
    public void deletesAStoredVehicle() throws Exception {
        post("adminFunctions.php", "adminOrgCode=ORG1&adminCode=A1&vehicleAdminType=Vehicle&OperationType=New"
                + "&adminVehicleCode=BUS01&adminVehicleType=Bus&adminVehicleCapMax=40");
        // The local vehicle row that the Update screen loads, holding a capacity of 40.
        db.insertAdminVehicle(1, "BUS01", "Bus", "40", "0", "40.5", "-74.25", "0", "", "", "", "");
        admin_edit screen = open("Vehicle", "Update", 0);
        screen.findViewById(R.id.deleteButton).performClick();

        assertTrue(TestSupport.waitFor(() -> server.received("adminFunctions.php").size() == 2, 10000));
        Main.Request post = server.last("adminFunctions.php");
        assertEquals("Delete", post.param("OperationType"));
        assertEquals("BUS01", post.param("adminVehicleCode"));
        // A delete still posts the vehicle's full stored details, capacity included.
        assertEquals("40", post.param("adminVehicleCapMax"));
        assertTrue(TestSupport.waitFor(() -> db.getRowCount("server_requests") == 0, 10000));
        // A delete closes the screen once it has been answered.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusesAShortRouteName() throws Exception {
        admin_edit screen = open("Route", "New", -1);
        // Two characters are refused here, while ROUTE1 in addsANewRoute is accepted.
        type(screen, R.id.routeNameInput, "R1");
        type(screen, R.id.routeCodeInput, "Downtown loop");
        screen.findViewById(R.id.addUpdateButton).performClick();
        assertEquals("Please verify the Details entered!!", lastToast());
        // waitFor on a condition that is never true is just a 300 ms pause, giving a stray post
        // time to arrive before checking that none did.
        TestSupport.waitFor(() -> false, 300);
        assertNull(server.last("adminFunctions.php"));
    }

    @Test
    public void activeRouteIsNotDeleted() throws Exception {
        db.insertAdminRoute(1, "ROUTE1", "Downtown loop", "False");
        admin_edit screen = open("Route", "Update", 0);
        // Inserting id 1 again replaces the row, as the count of 1 at the end shows. The refusal
        // therefore comes from the status stored at click time, since the screen opened while it
        // was False.
        db.insertAdminRoute(1, "ROUTE1", "Downtown loop", "True");
        screen.findViewById(R.id.deleteButton).performClick();

        assertEquals("Cannot delete route when tracking is active!!", lastToast());
        TestSupport.waitFor(() -> false, 300);
        assertNull(server.last("adminFunctions.php"));
        // The refused delete also leaves the local route in place.
        screen.loadMaster("admin_Route_Data");
        assertEquals(1, screen.adminRouteRowCount);
    }


    /** waypoint_mgr for route R1 of ORG1, whose two stops the stand-in holds. */
    private void openStops() throws IOException {
        post("routeWayPoint.php", "opType=Add&vehicleOrgCode=ORG1&vehicleRoute=R1&routeStopName=Stop%20A&vehicleLat=40.1&vehicleLong=-74.1");
        post("routeWayPoint.php", "opType=Add&vehicleOrgCode=ORG1&vehicleRoute=R1&routeStopName=Stop%20B&vehicleLat=40.2&vehicleLong=-74.2");
        // waypoint_mgr takes its organisation and route from the org and route extras.
        stops = Robolectric.buildActivity(waypoint_mgr.class, new Intent(app, waypoint_mgr.class)
                .putExtra("org", "ORG1").putExtra("route", "R1")).setup().get();
        // The screen shows its stops in the list with the platform's android.R.id.list id.
        list = stops.findViewById(android.R.id.list);
    }

    private void refresh() throws InterruptedException {
        stops.findViewById(R.id.refresh_button).performClick();
        // The adapter appears only after the Get reply, so the test waits until it holds both
        // seeded stops.
        assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));
    }

    private void select(int position) {
        // The ListView lays out no child rows under Robolectric until populateItems is called, so
        // getChildAt would return null without it.
        shadowOf(list).populateItems();
        list.getChildAt(position).findViewById(R.id.row_check_box).performClick();
    }

    private Main.Request waitStop(String opType) throws InterruptedException {
        // The newest routeWayPoint.php request is matched on opType, because the two seeding Add
        // posts are recorded under the same endpoint.
        assertTrue(TestSupport.waitFor(() -> server.last("routeWayPoint.php") != null
                && opType.equals(server.last("routeWayPoint.php").param("opType")), 10000));
        return server.last("routeWayPoint.php");
    }

    @Test
    public void refreshListsTheServersStops() throws Exception {
        openStops();
        refresh();
        Main.Request get = waitStop("Get");
        assertEquals("ORG1", get.param("vehicleOrgCode"));
        // The admin code in the Get request comes from the stored admin_Data record.
        assertEquals("A1", get.param("adminCode"));
        assertEquals("Refresh Successful!!", lastToast());
        // The stored rows hold the stop name in column 4 and its counter in column 3; counters
        // start at 1, so the second stop is "2".
        stops.loadMaster("waypoints");
        assertEquals(2, stops.waypointRowCount);
        assertEquals("Stop A", stops.waypoints[0][4]);
        assertEquals("2", stops.waypoints[1][3]);
        // The route name from the intent is shown above the list.
        assertEquals("R1", ((TextView) stops.findViewById(R.id.metro_line_text)).getText().toString());
    }

    @Test
    public void updateRenamesTheSelectedStop() throws Exception {
        openStops();
        stops.findViewById(R.id.update_button).performClick();
        // Before a refresh nothing is selected, so Update only shows a toast and opens no dialog.
        assertEquals("Please select a record to update!!", lastToast());

        refresh();
        select(1);
        stops.findViewById(R.id.update_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Stop B North");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Main.Request update = waitStop("Update");
        // The stop is identified to the server by its counter, not by its list position or name.
        assertEquals("2", update.param("waypt_counter"));
        assertEquals("Stop B North", update.param("routeStopName"));
        // The toast comes from the asynchronous reply, so it is polled for rather than read at
        // once.
        assertTrue(TestSupport.waitFor(() -> "Successfully Updated the Route Stop!!".equals(lastToast()), 10000));
        stops.loadMaster("waypoints");
        assertEquals(2, stops.waypointRowCount);
        // After the reply the stop is also renamed in the local store.
        assertEquals("Stop B North", stops.waypoints[1][4]);
    }

    @Test
    public void deleteRemovesTheSelectedStop() throws Exception {
        openStops();
        refresh();
        select(0);
        stops.findViewById(R.id.delete_button).performClick();

        // The first stop has counter 1, so this Delete names it.
        assertEquals("1", waitStop("Delete").param("waypt_counter"));
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 10000));
        assertEquals("Successfully Deleted the Route Stop!!", lastToast());
        stops.loadMaster("waypoints");
        // The remaining stop moves up to row 0 of the local store.
        assertEquals("Stop B", stops.waypoints[0][4]);

        // The selection does not survive the delete, so a second click is refused.
        stops.findViewById(R.id.delete_button).performClick();
        assertEquals("Please select a record to delete!!", lastToast());
    }
}
