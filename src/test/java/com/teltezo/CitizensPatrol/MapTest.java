/*
 * Exercises the map activity and MapWebAppInterface, its JavaScript bridge, calling the bridge
 * methods directly just as the page would. setUp stores 40.5,-74.25 as the location record through
 * an uncreated generic_alert, gives the shadow Geocoder one fixed address, and clears two static
 * AppUtils flags that the tests later assert on. Each test opens map from an Intent, sometimes one
 * that another screen started, and then checks the stored records, the server requests or that
 * other screen.
 */
package com.teltezo.CitizensPatrol;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

import android.location.Address;
import android.location.Geocoder;

import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen: the web page it is given, with the JavaScript bridge "Android"
 * (MapWebAppInterface) through which the page hands back a picked point (generic_alert alert8)
 * and adds a route stop (routeWayPoint.php "Add", reply saved by the map's receiver).
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private Main server;
    private Application app;
    /**
     * Never set up: used only as a handle on loadMaster and updateMaster and on the fields those
     * methods fill, both to seed records and to read them back.
     */
    private generic_alert records;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Test Street");
        address.setCountryName("USA");
        shadowOf(new Geocoder(app)).setFromLocation(Collections.singletonList(address));
        records = Robolectric.buildActivity(generic_alert.class).get();
        // The location record is loaded, changed and written back in that order, so updateMaster
        // writes the loaded fields with only the two coordinates replaced.
        records.loadMaster("location");
        records.locationLatitude = 40.5;
        records.locationLongitude = -74.25;
        records.updateMaster("location");
        // Both flags are static and outlive a test, so they are reset here before anything can set
        // them.
        AppUtils.mapLocationSelected = false;
        AppUtils.unusedFlagV = false;
    }

    private map openMap(Intent intent) {
        return Robolectric.buildActivity(map.class, intent).setup().get();
    }

    /**
     * The toast uses a custom layout, so its text is read from the R.id.toastText view rather than
     * from a plain toast message.
     */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
    }

    @Test
    public void loadsTheGivenPageWithTheAndroidBridge() {
        map screen = openMap(new Intent(app, map.class).putExtra("url", "http://127.0.0.1/CP/my_location.html?k=abc")
                .putExtra("title", "Mapping: Home"));
        WebView web = screen.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1/CP/my_location.html?k=abc", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof MapWebAppInterface);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("Mapping: Home", screen.getTitle().toString());
        records.loadMaster("HelpRequestData");
        // mapActive is true while the map is open and is cleared again when back is pressed.
        assertTrue(records.mapActive);

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        records.loadMaster("HelpRequestData");
        assertFalse(records.mapActive);
    }

    @Test
    public void pickedPointIsSavedThroughAlert8() {
        ActivityController<generic_alert> alert = Robolectric.buildActivity(generic_alert.class,
                new Intent(app, generic_alert.class).putExtra("alertType", "alert8").putExtra("id", -1)
                        .putExtra("type", "").putExtra("subType", "")).setup();
        ((RadioGroup) alert.get().findViewById(R.id.location_data_from)).check(R.id.my_location);
        Intent mapIntent = shadowOf(app).getNextStartedActivity();
        assertTrue(mapIntent.getStringExtra("url").contains("my_location.html?k="));

        // Pausing the alert before the map opens mirrors the map covering it; resuming it
        // afterwards makes the alert show the Save Map Location question.
        alert.pause();
        map screen = openMap(mapIntent);
        MapWebAppInterface bridge = (MapWebAppInterface) shadowOf((WebView) screen.findViewById(R.id.web_view))
                .getJavascriptInterface("Android");
        // saveLocation takes latitude and longitude as strings, finishes the map and raises
        // AppUtils.mapLocationSelected for the alert to pick up.
        bridge.saveLocation("41.25", "-73.5");
        assertTrue(screen.isFinishing());
        assertTrue(AppUtils.mapLocationSelected);

        alert.resume();
        assertEquals("Save Map Location", ((TextView) alert.get().findViewById(R.id.rf_question)).getText().toString());
        alert.get().findViewById(R.id.pos_button).performClick();
        records.loadMaster("CurrentLocation");
        assertEquals(1, records.currentLocationRowCount);
        assertEquals(41.25, Double.parseDouble(records.currentLocationRows[0][4]), 0.0001);
        assertEquals(-73.5, Double.parseDouble(records.currentLocationRows[0][5]), 0.0001);
        // Confirming the save clears the flag, so a later resume does not save the point again.
        assertFalse(AppUtils.mapLocationSelected);
    }

    @Test
    public void addedRouteStopIsPostedAndSavedFromTheReply() throws Exception {
        TestSupport.writeRecord(app, "admin_Data", new JSONObject().put("adminOrg", "ORG1").put("adminCode", "A1")
                .put("adminUserid", "admin1"));
        ActivityController<waypoint_mgr> stops = Robolectric.buildActivity(waypoint_mgr.class,
                new Intent(app, waypoint_mgr.class).putExtra("org", "ORG1").putExtra("route", "R1")).setup();
        stops.get().findViewById(R.id.new_button).performClick();
        Intent mapIntent = shadowOf(app).getNextStartedActivity();
        assertEquals("R1", mapIntent.getStringExtra("route"));
        // the new stop's map opens at the stored position
        String k = new String(Base64.decode(mapIntent.getStringExtra("url").replaceAll(".*k=", ""), Base64.DEFAULT));
        assertTrue(k, k.startsWith("&x=40.5&y=-74.25&n=R1"));
        stops.pause();

        map screen = openMap(mapIntent);
        MapWebAppInterface bridge = (MapWebAppInterface) shadowOf((WebView) screen.findViewById(R.id.web_view))
                .getJavascriptInterface("Android");
        // addWayPoint takes the stop name, then latitude and longitude as strings.
        bridge.addWayPoint("Main Street", "40.1", "-74.1");

        assertTrue(TestSupport.waitFor(() -> server.last("routeWayPoint.php") != null, 10000));
        Main.Request post = server.last("routeWayPoint.php");
        assertEquals("Add", post.param("opType"));
        assertEquals("ORG1", post.param("vehicleOrgCode"));
        assertEquals("R1", post.param("vehicleRoute"));
        assertEquals("Main Street", post.param("routeStopName"));
        assertEquals("A1", post.param("adminCode"));
        assertEquals("admin1", post.param("userID"));
        // The reply is saved asynchronously, so the waypoints record is reloaded on every poll
        // until it holds exactly one row.
        assertTrue(TestSupport.waitFor(() -> {
            records.loadMaster("waypoints");
            return records.waypointRowCount == 1;
        }, 10000));
        assertEquals("1", records.waypointRows[0][3]);
        assertEquals("Main Street", records.waypointRows[0][4]);
        assertEquals("Successfully Added the Route Stop!!", lastToast());
        assertTrue(AppUtils.unusedFlagV);
    }
}
