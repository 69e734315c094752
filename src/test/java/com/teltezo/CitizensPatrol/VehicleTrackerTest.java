/*
 * Runs MainActivity on tab 4, the vehicle tracker, against a local server holding one
 * organisation, route and bus posted in setUp, and checks what the vehicle list, its tracking
 * switch and the admin tools send and store. Tests insert vehicle_tracking rows or admin_Data
 * records through the app's database helper before start builds the activity, then click list rows
 * or buttons and wait on the server's request log. A click on a row toggles tracking: a User row
 * posts vehicleUpdate.php and flips track_active, a Driver row also opens a TrackMe session
 * through trackme.php, and an expired subscription stops both. The admin refresh fills the route
 * and vehicle lists that lead to waypoint_mgr and admin_edit.
 */
package com.teltezo.CitizensPatrol;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12, the Vehicle Tracker tab (VehicleListFragment): the registered vehicles from
 * vehicle_tracking with their tracking switch (vehicleUpdate.php, a driver's vehicle TrackMe
 * session), the admin refresh (vehicleAdminRefresh.php filling the admin tables) and the way to
 * admin_edit and waypoint_mgr.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleTrackerTest {
    /**
     * Server returned by TestSupport.setUp; every assertion on posts reads its request log.
     */
    private Main server;
    private Application app;
    /**
     * The app's database helper, used both to seed vehicle_tracking rows and to read track_active
     * and the admin lists afterwards.
     */
    private CitizensPatrolServer db;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        db = CitizensPatrolServer.getInstance(app);
        // The registered phone and name stored here are what the vehicleUpdate.php posts carry.
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        // Every test has the vehicle tracker option set to "true" in HelpRequestData and a last
        // known location stored before any screen opens.
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("VehicleTrackerOption", "true"));
        TestSupport.writeRecord(app, "location", new JSONObject().put("latitude", "40.5").put("longitude", "-74.25")
                .put("date", "16-Dec-26 10:15:30"));
        // the organisation as its admin set it up on the server
        post("vehicleRegister.php", "vehicleUserType", "Admin", "vehicleOrgCode", "ORG1", "vehicleAdmin", "A1");
        post("adminFunctions.php", "adminOrgCode", "ORG1", "adminCode", "A1", "vehicleAdminType", "Route",
                "OperationType", "New", "adminRouteCode", "R1", "adminRouteDesc", "Main line");
        post("adminFunctions.php", "adminOrgCode", "ORG1", "adminCode", "A1", "vehicleAdminType", "Vehicle",
                "OperationType", "New", "adminVehicleCode", "V1", "adminVehicleType", "Bus", "adminVehicleCapMax", "40");
    }

    /**
     * The same form post as in the setup tests, with an explicit form content type; enabling
     * output turns the request into a POST, and ("a", "1", "b", "x y") gives "a=1&b=x+y".
     */
    private void post(String endpoint, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.baseUrl() + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /**
     * Opens MainActivity on tab 4, drains the looper, then clears the started-activity queue so
     * later checks see only activities that the test's own clicks start.
     */
    private MainActivity start() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("TabNumber", 4);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        return screen;
    }

    /**
     * Rows are compared through the string form of their adapter items, so the assertions depend
     * on each item's toString.
     */
    private static String item(ListView list, int position) {
        return String.valueOf(list.getAdapter().getItem(position));
    }

    @Test
    public void vehicleListSwitchesTracking() throws Exception {
        // A User row for ORG1, V1 and R1 with tracking "True", shown with the organisation name,
        // vehicle, route description and type, and ending Tracking: ON.
        db.insertVehicleTracking(1, "ORG1V1R1User", "User", "U7", "ORG1", "Org One", "V1", "R1", "Main line", "True");
        MainActivity screen = start();
        ListView list = screen.findViewById(R.id.vehicleListView);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(item(list, 0), item(list, 0).startsWith("Org One: V1 / Main line (User)"));
        assertTrue(item(list, 0), item(list, 0).endsWith("Tracking: ON"));

        // Clicking the row switches tracking off: the post carries vehicleActive No and the
        // registered phone, and the stored track_active becomes "False".
        list.performItemClick(list.getChildAt(0), 0, 0);

        assertTrue("vehicleUpdate.php not received", TestSupport.waitFor(() -> server.last("vehicleUpdate.php") != null, 10000));
        Main.Request update = server.last("vehicleUpdate.php");
        assertEquals("No", update.param("vehicleActive"));
        assertEquals("ORG1", update.param("vehicleOrgCode"));
        assertEquals("User", update.param("vehicleUserType"));
        assertEquals("5550100", update.param("phone"));
        try (Cursor row = db.getVehicleTrackingByUserType("User")) {
            assertEquals("False", row.getString(row.getColumnIndexOrThrow("track_active")));
        }
        // The list is read again after the switch to see the refreshed row text.
        list = screen.findViewById(R.id.vehicleListView);
        assertTrue(item(list, 0), item(list, 0).endsWith("Tracking: OFF"));
    }

    @Test
    public void driverSwitchStartsVehicleTrackMe() throws Exception {
        // A Driver row with tracking "False", so a click switches it on.
        db.insertVehicleTracking(1, "ORG1V1R1Driver", "Driver", "D7", "ORG1", "Org One", "V1", "R1", "Main line", "False");
        MainActivity screen = start();
        ListView list = screen.findViewById(R.id.vehicleListView);

        list.performItemClick(list.getChildAt(0), 0, 0);

        // Switching on posts trackme.php with status new and the row's organisation and vehicle
        // codes, and vehicleUpdate.php with vehicleActive Yes.
        assertTrue("trackme.php not received", TestSupport.waitFor(() -> server.last("trackme.php") != null, 10000));
        Main.Request track = server.last("trackme.php");
        assertEquals("new", track.param("trackMeStatus"));
        assertEquals("ORG1", track.param("org_code"));
        assertEquals("V1", track.param("vehicle_code"));
        assertTrue(TestSupport.waitFor(() -> server.last("vehicleUpdate.php") != null, 10000));
        assertEquals("Yes", server.last("vehicleUpdate.php").param("vehicleActive"));
        // the user's own name, not the vehicle's
        assertEquals("Ann", server.last("vehicleUpdate.php").param("name"));
    }

    @Test
    public void expiredDriverGetsPaidVersionDialogAndNoPost() throws Exception {
        db.insertVehicleTracking(1, "ORG1V1R1Driver", "Driver", "D7", "ORG1", "Org One", "V1", "R1", "Main line", "False");
        MainActivity screen = start();
        // subsExpired is set only after start, which shows the check is made when the row is
        // clicked.
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().putBoolean("subsExpired", true).commit();
        ListView list = screen.findViewById(R.id.vehicleListView);

        list.performItemClick(list.getChildAt(0), 0, 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Paid Subscription/Pro Version Required:", shadowOf(dialog).getTitle().toString());
        // The pause lets any background post land before the empty checks; the row's track_active
        // stays "False".
        Thread.sleep(300);
        assertTrue(server.received("trackme.php").isEmpty());
        assertTrue(server.received("vehicleUpdate.php").isEmpty());
        try (Cursor row = db.getVehicleTrackingByUserType("Driver")) {
            assertEquals("False", row.getString(row.getColumnIndexOrThrow("track_active")));
        }
    }

    @Test
    public void adminRefreshFillsAdminListsAndOpensEditors() throws Exception {
        // An active admin record for ORG1 with code A1, matching the admin posted in setUp, so the
        // refresh is accepted.
        TestSupport.writeRecord(app, "admin_Data", new JSONObject().put("adminOrg", "ORG1").put("adminCode", "A1")
                .put("adminUserid", "U1").put("adminActive", "True"));
        MainActivity screen = start();

        ((Button) screen.findViewById(R.id.adminRefreshButton)).performClick();

        assertTrue("vehicleAdminRefresh.php not received", TestSupport.waitFor(() -> server.last("vehicleAdminRefresh.php") != null, 10000));
        // The refresh posts the stored admin organisation as vehicleOrgCode.
        assertEquals("ORG1", server.last("vehicleAdminRefresh.php").param("vehicleOrgCode"));
        ListView admin = screen.findViewById(R.id.adminListView);
        // The refresh fills the admin tables: one route shown as code and description, and one
        // vehicle, V1, readable through getAdminVehicleList.
        assertTrue(TestSupport.waitFor(() -> ((ListView) screen.findViewById(R.id.adminListView)).getAdapter().getCount() == 1, 10000));
        assertEquals("R1 - Main line", item(admin = screen.findViewById(R.id.adminListView), 0));
        assertEquals("Admin data refreshed!", ((TextView) screen.findViewById(R.id.vehicleStatusText)).getText().toString());
        try (Cursor vehicles = db.getAdminVehicleList()) {
            assertEquals(1, vehicles.getCount());
            assertEquals("V1", vehicles.getString(vehicles.getColumnIndexOrThrow("vehicle")));
        }

        // Clicking the route opens a choice dialog; its item 1 starts waypoint_mgr with the
        // route's organisation and code.
        admin.performItemClick(admin.getChildAt(0), 0, 0);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(1);
        Intent stops = shadowOf(app).getNextStartedActivity();
        assertEquals(waypoint_mgr.class.getName(), stops.getComponent().getClassName());
        assertEquals("ORG1", stops.getStringExtra("org"));
        assertEquals("R1", stops.getStringExtra("route"));

        ((Button) screen.findViewById(R.id.vehiclesButton)).performClick();
        ((Button) screen.findViewById(R.id.newButton)).performClick();
        // vehiclesButton switches the admin list to vehicles, then newButton starts admin_edit for
        // a new Vehicle with RowNumber -1; a missing extra would read as the default 0.
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(admin_edit.class.getName(), edit.getComponent().getClassName());
        assertEquals("Vehicle", edit.getStringExtra("managerType"));
        assertEquals("New", edit.getStringExtra("optionType"));
        assertEquals(-1, edit.getIntExtra("RowNumber", 0));
    }

    @Test
    public void adminRefreshRefusedShowsReason() throws Exception {
        // Admin code WRONG does not match A1 on the server, so the refresh is refused, the reason
        // is shown and no admin routes are stored.
        TestSupport.writeRecord(app, "admin_Data", new JSONObject().put("adminOrg", "ORG1").put("adminCode", "WRONG")
                .put("adminActive", "True"));
        MainActivity screen = start();

        ((Button) screen.findViewById(R.id.adminRefreshButton)).performClick();

        assertTrue(TestSupport.waitFor(() -> "Invalid Admin Code".equals(
                ((TextView) screen.findViewById(R.id.vehicleStatusText)).getText().toString()), 10000));
        try (Cursor routes = db.getAdminRouteList()) {
            assertEquals(0, routes.getCount());
        }
    }

    @Test
    public void noAdminPanelWithoutAdminRegistration() {
        // With no admin_Data record the admin panel stays hidden, and with no vehicle_tracking
        // rows the list holds one hint row instead of being empty.
        MainActivity screen = start();
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.adminPanel).getVisibility());
        ListView list = screen.findViewById(R.id.vehicleListView);
        assertEquals("No vehicle registered. Register one in Vehicle Settings.", item(list, 0));
    }
}
