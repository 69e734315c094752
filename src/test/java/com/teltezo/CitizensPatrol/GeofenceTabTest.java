/*
 * Opens MainActivity on tab 2 under Robolectric and drives the geofence, tracking, mode, history
 * and save-location buttons. It checks both the labels drawn and the HelpRequestData JSON record
 * the clicks write. setUp clears the RunTimeVariables preferences, sets appFirstRun to false and
 * registers Ann Lee, so each test starts with no saved subscription state. Tests seed
 * HelpRequestData with TestSupport.writeRecord before opening the tab and read it back through
 * helpRequest after each click.
 */
package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import db.CitizensPatrolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geofence tab (GeofenceFragment in MainActivity): the geofence and tracking switches and the
 * alert mode are saved and drawn; the geofence cannot be switched while tracking is on; an expired
 * subscription gets the paid-version dialog instead; Save Location opens alert8; an empty
 * location history is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTabTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        // clear drops keys such as subsExpired that an earlier test may have left.
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().clear().putBoolean("appFirstRun", false).commit();
        TestSupport.writeRegistration(app, "Ann Lee", "5550100", "ann@example.com");
    }

    private MainActivity openGeofenceTab() {
        // TabNumber 2 selects the Geofence tab.
        Intent intent = new Intent(app, MainActivity.class).putExtra("TabNumber", 2);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling lets the fragment finish attaching and drawing its buttons before the test looks
        // them up.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private GeofenceFragment fragment(MainActivity screen) {
        // Searches all attached fragments and fails the test if none is a GeofenceFragment.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof GeofenceFragment) return (GeofenceFragment) f;
        }
        throw new AssertionError("no GeofenceFragment");
    }

    private JSONObject helpRequest() throws Exception {
        // Reads the first stored HelpRequestData entry fresh from the database, so each call shows
        // the latest saved state.
        return new JSONObject(CitizensPatrolServer.getInstance(app).getCpParamByTag("HelpRequestData").getString(0));
    }

    private String label(MainActivity screen, int id) {
        return ((Button) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesAndModeAreSaved() throws Exception {
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("GeoFence", "true")
                .put("GeoFenceOption", "false").put("GeoFenceNotify", "All"));
        MainActivity screen = openGeofenceTab();
        assertEquals("Geofence - ON", label(screen, R.id.geofence));

        screen.findViewById(R.id.track_me).performClick();
        // Tracking, stored as GeoFenceOption false, flips to true on one click.
        assertEquals("true", helpRequest().getString("GeoFenceOption"));
        assertEquals("TRACKING - ON", label(screen, R.id.track_me));

        screen.findViewById(R.id.mod1).performClick();
        // mod1 changes the mode from All to Incoming.
        assertEquals("Incoming", helpRequest().getString("GeoFenceNotify"));

        screen.findViewById(R.id.geofence).performClick();
        assertEquals("false", helpRequest().getString("GeoFence"));
        assertEquals("Geofence - OFF", label(screen, R.id.geofence));
        // with the geofence off, tracking can't be switched
        assertFalse(screen.findViewById(R.id.track_me).isEnabled());
    }

    @Test
    public void geofenceLockedWhileTrackingAndGatedWhenExpired() throws Exception {
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("GeoFence", "true")
                .put("GeoFenceActive", "true"));
        MainActivity screen = openGeofenceTab();
        // With GeoFenceActive true, the geofence click only sets statusMessage, and GeoFence stays
        // true.
        screen.findViewById(R.id.geofence).performClick();
        assertEquals("Cannot Enable/Disable GeoFence when tracking is ON!!", fragment(screen).statusMessage);
        assertEquals("true", helpRequest().getString("GeoFence"));

        // subsExpired is set after the screen is open and still takes effect on the next click, so
        // the preference is read at click time.
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().putBoolean("subsExpired", true).commit();
        screen.findViewById(R.id.track_me).performClick();
        assertEquals("Paid Subscription/Pro Version Required:",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void saveLocationAndEmptyHistory() throws Exception {
        MainActivity screen = openGeofenceTab();
        screen.findViewById(R.id.loc_history).performClick();
        assertEquals("Saved Location History is empty!!", fragment(screen).statusMessage);
        // An empty history starts no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.findViewById(R.id.alert).performClick();
        Intent save = shadowOf(screen).getNextStartedActivity();
        assertEquals(generic_alert.class.getName(), save.getComponent().getClassName());
        assertEquals("alert8", save.getStringExtra("alertType"));
        // MainActivity finishes itself once it opens alert8.
        assertTrue(screen.isFinishing());
    }
}
