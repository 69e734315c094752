package com.teltezo.CitizensPatrol;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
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

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * admin_edit, opened as the vehicle tracker's admin list opens it (RowNumber, managerType,
 * optionType): a route, driver or vehicle is added, updated or deleted through adminFunctions.php
 * on the stand-in server, for the organisation whose admin this device is.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminEditTest {
    private Main server;
    private Application app;
    private CitizensPatrolServer db;

    /** A form post straight to the stand-in, for the server-side state the test starts from. */
    private static String post(String endpoint, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.baseUrl() + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        db = CitizensPatrolServer.getInstance(app);
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        post("vehicleRegister.php", "vehicleUserType=Admin&vehicleOrgCode=ORG1&vehicleAdmin=A1&name=Ann&phone=5550100");
        TestSupport.writeRecord(app, "admin_Data", new JSONObject().put("adminOrg", "ORG1").put("adminCode", "A1")
                .put("adminUserid", "admin1"));
        TestSupport.writeRecord(app, "subscription", new JSONObject().put("subs_grp_id", "G1"));
    }

    private admin_edit open(String managerType, String optionType, int row) {
        Intent intent = new Intent(app, admin_edit.class).putExtra("RowNumber", row)
                .putExtra("managerType", managerType).putExtra("optionType", optionType);
        return Robolectric.buildActivity(admin_edit.class, intent).setup().get();
    }

    private static void type(admin_edit screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private Main.Request waitPost() throws InterruptedException {
        assertTrue("adminFunctions.php not received", TestSupport.waitFor(() -> server.last("adminFunctions.php") != null, 10000));
        return server.last("adminFunctions.php");
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
    }

    @Test
    public void addsANewRoute() throws Exception {
        admin_edit screen = open("Route", "New", -1);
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
        assertEquals("robolectric", post.param("device"));
        assertTrue(post.reply, post.reply.contains("Success"));
    }

    @Test
    public void updatesAStoredDriver() throws Exception {
        post("adminFunctions.php", "adminOrgCode=ORG1&adminCode=A1&vehicleAdminType=Driver&OperationType=New"
                + "&adminDriverCode=DRV01&adminDriverName=Dan&adminDriverLicense=LIC12345&adminDriverValidity=2027/01/31");
        db.insertAdminDriver(1, "DRV01", "Dan", "5550133", "dan@example.com", "LIC12345", "2027/01/31", "", "");
        admin_edit screen = open("Driver", "Update", 0);
        EditText code = screen.findViewById(R.id.driverNameInput);
        assertEquals("DRV01", code.getText().toString());
        assertFalse(code.isEnabled());
        type(screen, R.id.driverField3Input, "5550144");
        screen.findViewById(R.id.addUpdateButton).performClick();

        assertTrue(TestSupport.waitFor(() -> server.received("adminFunctions.php").size() == 2, 10000));
        Main.Request post = server.last("adminFunctions.php");
        assertEquals("Update", post.param("OperationType"));
        assertEquals("DRV01", post.param("adminDriverCode"));
        assertEquals("5550144", post.param("adminDriverPhone"));
        assertEquals("2027/01/31", post.param("adminDriverValidity"));
        assertTrue(post.reply, post.reply.contains("Success"));
    }

    @Test
    public void deletesAStoredVehicle() throws Exception {
        post("adminFunctions.php", "adminOrgCode=ORG1&adminCode=A1&vehicleAdminType=Vehicle&OperationType=New"
                + "&adminVehicleCode=BUS01&adminVehicleType=Bus&adminVehicleCapMax=40");
        db.insertAdminVehicle(1, "BUS01", "Bus", "40", "0", "40.5", "-74.25", "0", "", "", "", "");
        admin_edit screen = open("Vehicle", "Update", 0);
        screen.findViewById(R.id.deleteButton).performClick();

        assertTrue(TestSupport.waitFor(() -> server.received("adminFunctions.php").size() == 2, 10000));
        Main.Request post = server.last("adminFunctions.php");
        assertEquals("Delete", post.param("OperationType"));
        assertEquals("BUS01", post.param("adminVehicleCode"));
        assertEquals("40", post.param("adminVehicleCapMax"));
        assertTrue(post.reply, post.reply.contains("Success"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusesAShortRouteName() throws Exception {
        admin_edit screen = open("Route", "New", -1);
        type(screen, R.id.routeNameInput, "R1");
        type(screen, R.id.routeCodeInput, "Downtown loop");
        screen.findViewById(R.id.addUpdateButton).performClick();
        assertEquals("Please verify the Details entered!!", lastToast());
        TestSupport.waitFor(() -> false, 300);
        assertNull(server.last("adminFunctions.php"));
    }

    @Test
    public void activeRouteIsNotDeleted() throws Exception {
        db.insertAdminRoute(1, "ROUTE1", "Downtown loop", "False");
        admin_edit screen = open("Route", "Update", 0);
        db.insertAdminRoute(1, "ROUTE1", "Downtown loop", "True");
        screen.findViewById(R.id.deleteButton).performClick();

        assertEquals("Cannot delete route when tracking is active!!", lastToast());
        TestSupport.waitFor(() -> false, 300);
        assertNull(server.last("adminFunctions.php"));
        screen.loadMaster("admin_Route_Data");
        assertEquals(1, screen.adminRouteRowCount);
    }
}
