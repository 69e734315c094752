package com.teltezo.CitizensPatrol;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Locale;

import db.CitizensPatrolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * location_history, opened from the Geofence tab: the saved locations with their details, map,
 * share link, edit (name and geofence radius), delete and the per-row geofence switch.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationHistoryTest {
    private Application app;
    private generic_alert records;
    private location_history screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Test Street");
        address.setCountryName("USA");
        shadowOf(new Geocoder(app)).setFromLocation(Collections.singletonList(address));
        CitizensPatrolServer db = CitizensPatrolServer.getInstance(app);
        db.insertLocationList(1, "Home", "16-Dec-2026", "10:00:00", "40.5", "-74.25", "0", "false", "300");
        db.insertLocationList(5, "Gym", "16-Dec-2026", "11:00:00", "40.6", "-74.3", "0", "false", "150");
        records = Robolectric.buildActivity(generic_alert.class).get();
        Intent intent = new Intent(app, location_history.class).putExtra("RowNumber", -1).putExtra("optionType", "loc_history");
        screen = Robolectric.buildActivity(location_history.class, intent).setup().get();
        list = screen.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
    }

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
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Home", ((TextView) screen.findViewById(R.id.nameViewId)).getText().toString());
        assertEquals("16-Dec-2026", ((TextView) screen.findViewById(R.id.firstDetailViewId)).getText().toString());
        assertFalse(((TextView) screen.findViewById(R.id.latitudeViewId)).getText().toString().isEmpty());

        screen.findViewById(R.id.mapButtonId).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals("Mapping: Home", map.getStringExtra("title"));
        assertTrue(map.getStringExtra("url").contains("/CP/my_location.html?k="));
        assertEquals("&x=40.5&y=-74.25&n=Home&m=Save_Loc&s=p", decodedK(map.getStringExtra("url")));
    }

    @Test
    public void shareSendsTheSelectedLocationsLink() {
        list.getChildAt(1).findViewById(R.id.checkBoxId).performClick();
        screen.findViewById(R.id.shareButtonId).performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Location Link for: Gym", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Ann has shared location link for: Gym") && body.contains("my_location.html?k="));
    }

    @Test
    public void editRenamesTheLocationAndSetsItsRadius() {
        list.getChildAt(1).findViewById(R.id.checkBoxId).performClick();
        screen.findViewById(R.id.editButtonId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(1)).setText("Gym North");
        EditText radius = (EditText) form.getChildAt(3);
        radius.setText("90");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        radius.setText("250");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String[] row = stored("Gym North");
        assertEquals("250", row[9]);
        assertEquals("40.6", row[4]);
        assertEquals(null, stored("Gym"));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void deleteRemovesTheSelectedLocation() {
        list.getChildAt(1).findViewById(R.id.checkBoxId).performClick();
        screen.findViewById(R.id.deleteButtonId).performClick();
        assertEquals(null, stored("Gym"));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void geofenceSwitchTurnsTheGeofenceOn() {
        list.getChildAt(0).findViewById(R.id.geofenceSwitchId).performClick();
        assertEquals("true", stored("Home")[8]);
        assertEquals("300", stored("Home")[9]);
    }
}
