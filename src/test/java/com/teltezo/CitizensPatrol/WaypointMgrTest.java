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

import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * waypoint_mgr, opened for one organisation and route: the route stops are fetched (Get),
 * renamed (Update) and deleted (Delete) through routeWayPoint.php, and each reply is shown and
 * applied to the local waypoints table.
 */
@RunWith(RobolectricTestRunner.class)
public class WaypointMgrTest {
    private Main server;
    private Application app;
    private waypoint_mgr screen;
    private ListView list;

    /** A form post straight to the stand-in, for the route stops the server starts with. */
    private static void post(String endpoint, String body) throws IOException {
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
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Test Street");
        address.setCountryName("USA");
        shadowOf(new Geocoder(app)).setFromLocation(Collections.singletonList(address));
        TestSupport.writeRecord(app, "admin_Data", new JSONObject().put("adminOrg", "ORG1").put("adminCode", "A1")
                .put("adminUserid", "admin1"));
        post("routeWayPoint.php", "opType=Add&vehicleOrgCode=ORG1&vehicleRoute=R1&routeStopName=Stop%20A&vehicleLat=40.1&vehicleLong=-74.1");
        post("routeWayPoint.php", "opType=Add&vehicleOrgCode=ORG1&vehicleRoute=R1&routeStopName=Stop%20B&vehicleLat=40.2&vehicleLong=-74.2");
        screen = Robolectric.buildActivity(waypoint_mgr.class, new Intent(app, waypoint_mgr.class)
                .putExtra("org", "ORG1").putExtra("route", "R1")).setup().get();
        list = screen.findViewById(android.R.id.list);
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
    }

    private void refresh() throws InterruptedException {
        screen.findViewById(R.id.refresh_button).performClick();
        assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));
    }

    private void select(int position) {
        shadowOf(list).populateItems();
        list.getChildAt(position).findViewById(R.id.row_check_box).performClick();
    }

    private Main.Request waitReply(String opType) throws InterruptedException {
        assertTrue(TestSupport.waitFor(() -> server.last("routeWayPoint.php") != null
                && opType.equals(server.last("routeWayPoint.php").param("opType")), 10000));
        return server.last("routeWayPoint.php");
    }

    @Test
    public void refreshListsTheServersStops() throws Exception {
        refresh();
        Main.Request get = waitReply("Get");
        assertEquals("ORG1", get.param("vehicleOrgCode"));
        assertEquals("A1", get.param("adminCode"));
        assertEquals("Refresh Successful!!", lastToast());
        screen.loadMaster("waypoints");
        assertEquals(2, screen.waypointRowCount);
        assertEquals("Stop A", screen.waypoints[0][4]);
        assertEquals("2", screen.waypoints[1][3]);
        assertEquals("R1", ((TextView) screen.findViewById(R.id.metro_line_text)).getText().toString());
    }

    @Test
    public void updateRenamesTheSelectedStop() throws Exception {
        screen.findViewById(R.id.update_button).performClick();
        assertEquals("Please select a record to update!!", lastToast());

        refresh();
        select(1);
        screen.findViewById(R.id.update_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Stop B North");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Main.Request update = waitReply("Update");
        assertEquals("2", update.param("waypt_counter"));
        assertEquals("Stop B North", update.param("routeStopName"));
        assertTrue(TestSupport.waitFor(() -> "Successfully Updated the Route Stop!!".equals(lastToast()), 10000));
        screen.loadMaster("waypoints");
        assertEquals(2, screen.waypointRowCount);
        assertEquals("Stop B North", screen.waypoints[1][4]);
    }

    @Test
    public void deleteRemovesTheSelectedStop() throws Exception {
        refresh();
        select(0);
        screen.findViewById(R.id.delete_button).performClick();

        assertEquals("1", waitReply("Delete").param("waypt_counter"));
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 10000));
        assertEquals("Successfully Deleted the Route Stop!!", lastToast());
        screen.loadMaster("waypoints");
        assertEquals("Stop B", screen.waypoints[0][4]);
    }
}
