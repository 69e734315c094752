/*
 * Exercises the Vehicle Settings tab (tab 1 of MiscActivity) against a local server that setUp
 * first fills through direct HTTP posts: an admin-registered organisation with one route, one van
 * and one driver whose licence validity is already past. The tests then type into the form, press
 * Submit or Register, wait for the server round trip with TestSupport.waitFor and check the posted
 * parameters, the labels and the fragment's own fields, reached through fragment. Counts of
 * received requests include the posts setUp made itself, so checks are written against those
 * totals. The second Register press is judged against the row the first one stored.
 */
package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Vehicle Settings tab (VehicleSetupFragment in MiscActivity): Submit looks the vehicle up
 * (vehicle_get_details.php) and the refresh_vehicle_data reply is shown, for a found vehicle, a
 * vehicle not found and a driver's expired licence; Register posts vehicleRegister.php once and
 * then reports the vehicle as registered; short details are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleSetupTest {
    /**
     * Server returned by TestSupport.setUp; its request log holds both the setUp posts and the
     * app's own.
     */
    private Main server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        // Preferences are cleared and committed synchronously before the activity exists.
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().clear().putBoolean("appFirstRun", false).commit();
        TestSupport.writeRegistration(app, "Ann Lee", "5550100", "ann@example.com");
        // the organization an admin set up on the server
        post("vehicleRegister.php", "vehicleUserType", "Admin", "vehicleOrgCode", "ORGCODE01", "vehicleAdmin", "ADMIN1",
                "phone", "5550199", "name", "Admin");
        post("adminFunctions.php", "adminOrgCode", "ORGCODE01", "adminCode", "ADMIN1", "vehicleAdminType", "Route",
                "OperationType", "New", "adminRouteCode", "ROUTE1", "adminRouteDesc", "North loop");
        post("adminFunctions.php", "adminOrgCode", "ORGCODE01", "adminCode", "ADMIN1", "vehicleAdminType", "Vehicle",
                "OperationType", "New", "adminVehicleCode", "VAN01", "adminVehicleType", "Van", "adminVehicleCapMax", "10");
        // The driver's licence validity is already past, which is the case
        // expiredDriverLicenceIsExplained relies on.
        post("adminFunctions.php", "adminOrgCode", "ORGCODE01", "adminCode", "ADMIN1", "vehicleAdminType", "Driver",
                "OperationType", "New", "adminDriverCode", "DRV01", "adminDriverLicense", "LIC01",
                "adminDriverValidity", "2020-01-01 00:00:00");
    }

    /**
     * Builds a form body from alternating name and value arguments, so they must come in pairs;
     * only values are URL-encoded, for example ("a", "b c") gives "a=b+c". The test fails unless
     * the server answers 200.
     */
    private void post(String endpoint, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        // The target is the server's production base URL from TestSupport plus the endpoint name.
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.baseUrl() + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // getResponseCode sends the body and reads the status; the response stream is then closed
        // to release the connection.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /**
     * Builds and resumes MiscActivity on tab 1 and drains the main looper before views are read.
     */
    private MiscActivity openVehicleSettings() {
        Intent intent = new Intent(app, MiscActivity.class).putExtra("TabNumber", 1);
        MiscActivity screen = Robolectric.buildActivity(MiscActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Finds the VehicleSetupFragment among the activity's fragments so a test can read its fields
     * and call loadMasterData; fails the test when none is attached.
     */
    private VehicleSetupFragment fragment(MiscActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof VehicleSetupFragment) return (VehicleSetupFragment) f;
        }
        throw new AssertionError("no VehicleSetupFragment");
    }

    private void type(MiscActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Reads a TextView's current text as a String for comparison.
     */
    private String text(MiscActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void lookUpShowsReplyThenRegisters() throws Exception {
        MiscActivity screen = openVehicleSettings();
        type(screen, R.id.orgCodeInput, "ORGCODE01");
        // routeInput takes the vehicle code and registrationInput the route code, as the posted
        // vehicleCode and vehicleRoute below confirm.
        type(screen, R.id.vehicleNumberInput, "7");
        type(screen, R.id.routeInput, "VAN01");
        type(screen, R.id.registrationInput, "ROUTE1");
        screen.findViewById(R.id.submitButton).performClick();

        // The lookup reply arrives asynchronously; vehicleDetailsLayout turning visible marks that
        // it has been shown.
        assertTrue("reply not shown", TestSupport.waitFor(
                () -> screen.findViewById(R.id.vehicleDetailsLayout).getVisibility() == View.VISIBLE, 10000));
        Main.Request lookUp = server.last("vehicle_get_details.php");
        assertEquals("User", lookUp.param("vehicleUserType"));
        assertEquals("VAN01", lookUp.param("vehicleCode"));
        assertEquals("ROUTE1", lookUp.param("vehicleRoute"));
        // The reply fills three labels: the organisation code, a text starting with the vehicle
        // code, and the route description the admin entered.
        assertEquals("ORGCODE01", text(screen, R.id.infoLabelOne));
        assertTrue(text(screen, R.id.infoLabelTwo).startsWith("VAN01"));
        assertEquals("North loop", text(screen, R.id.infoLabelThree));

        screen.findViewById(R.id.registerButton).performClick();
        assertTrue("vehicleRegister.php not received", TestSupport.waitFor(
                () -> server.received("vehicleRegister.php").size() == 2, 10000));
        Main.Request register = server.last("vehicleRegister.php");
        assertEquals("User", register.param("vehicleUserType"));
        assertEquals("ORGCODE01", register.param("vehicleOrgCode"));
        // userID is the value of the vehicle number field, 7.
        assertEquals("7", register.param("userID"));
        VehicleSetupFragment setup = fragment(screen);
        // loadMasterData("VehicleData") reloads the fragment's rows from storage: one row, type
        // User at index 1, route description at index 6 and "True" at index 7.
        setup.loadMasterData("VehicleData");
        assertEquals(1, setup.vehicleRowCount);
        assertEquals("User", setup.vehicleRows[0][1]);
        assertEquals("North loop", setup.vehicleRows[0][6]);
        assertEquals("True", setup.vehicleRows[0][7]);

        // the stored row makes a second press a duplicate
        screen.findViewById(R.id.registerButton).performClick();
        // A second press is refused locally with this message; after the pause the server count is
        // still two.
        assertEquals("Vehicle is already registered!!", fragment(screen).statusMessage);
        Thread.sleep(300);
        assertEquals(2, server.received("vehicleRegister.php").size());
    }

    @Test
    public void notFoundAndShortDetailsAreReported() throws Exception {
        MiscActivity screen = openVehicleSettings();
        type(screen, R.id.orgCodeInput, "ORGCODE01");
        type(screen, R.id.vehicleNumberInput, "7");
        // VAN99 is not a vehicle the admin created, so the reply is shown as not found and the
        // details layout stays hidden.
        type(screen, R.id.routeInput, "VAN99");
        type(screen, R.id.registrationInput, "ROUTE1");
        screen.findViewById(R.id.submitButton).performClick();
        assertTrue(TestSupport.waitFor(() -> text(screen, R.id.statusMessage2).equals("Vehicle details not found"), 10000));
        assertEquals(View.GONE, screen.findViewById(R.id.vehicleDetailsLayout).getVisibility());

        // Counting lookups before the next submit shows that the refused case never reaches the
        // server.
        int asked = server.received("vehicle_get_details.php").size();
        // With the shorter organisation code ORG1 the form is refused with the verify message.
        type(screen, R.id.orgCodeInput, "ORG1");
        screen.findViewById(R.id.submitButton).performClick();
        assertEquals("Please verify the Details entered!!", fragment(screen).statusMessage);
        Thread.sleep(300);
        assertEquals(asked, server.received("vehicle_get_details.php").size());
    }

    @Test
    public void expiredDriverLicenceIsExplained() throws Exception {
        // drivers are offered only with an active subscription of the organization
        TestSupport.writeRecord(app, "subscription", new JSONObject().put("subs_status", "Active")
                .put("subs_Org_Code", "ORGCODE01").put("end_date", "2999-12-31"));
        // An Active subscription for ORGCODE01 with an end date far ahead makes the role choice
        // visible, so Driver can be picked.
        MiscActivity screen = openVehicleSettings();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.roleGroup).getVisibility());
        screen.findViewById(R.id.roleDriver).performClick();
        type(screen, R.id.vehicleNumberInput, "7");
        type(screen, R.id.routeInput, "VAN01");
        type(screen, R.id.registrationInput, "ROUTE1");
        // In driver mode licenseInput carries the driver code, posted as driverCode, and
        // licenseExpiryInput the licence number the admin entered.
        type(screen, R.id.licenseInput, "DRV01");
        type(screen, R.id.licenseExpiryInput, "LIC01");
        screen.findViewById(R.id.submitButton).performClick();

        // The admin gave DRV01 a past validity, so the reply is shown as an expired licence.
        assertTrue(TestSupport.waitFor(() -> text(screen, R.id.statusMessage2).startsWith("Your License has expired"), 10000));
        // The lookup goes out as a Driver request even though no organisation code was typed in
        // this test.
        assertEquals("Driver", server.last("vehicle_get_details.php").param("vehicleUserType"));
        assertEquals("DRV01", server.last("vehicle_get_details.php").param("driverCode"));
    }
}
