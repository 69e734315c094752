package com.teltezo.CitizensPatrol;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screens' base classes do for every screen (CitizenBaseActivity through map/generic_alert,
 * BaseActivity2 through trackMe_Detail): the stored records round-trip through updateMaster/loadMaster,
 * built-in saved places keep one fixed row whichever base writes them, a help request's track-me
 * session started through processTrackMe (as generic_alert's help request does) stores its points
 * under the key the history screens use and posts trackme.php with its links, and the emergency
 * call dials the stored number.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    private static final String[] RECORDS = {"HelpRequestData", "HelpRegistrationData", "StatisticsData",
            "subscription", "defaults", "location", "admin_Data", "driver_Data"};

    private Main server;
    private Application app;
    private CitizensPatrolServer db;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        db = CitizensPatrolServer.getInstance(app);
    }

    @Test
    public void everySavedValueLoadsBackInBothBases() throws Exception {
        List<String> lost = new ArrayList<>();
        roundTrip(Robolectric.buildActivity(map.class).get(), Robolectric.buildActivity(map.class).get(),
                Robolectric.buildActivity(map.class).get(), CitizenBaseActivity.class, lost);
        roundTrip(Robolectric.buildActivity(trackMe_Detail.class).get(), Robolectric.buildActivity(trackMe_Detail.class).get(),
                Robolectric.buildActivity(trackMe_Detail.class).get(), BaseActivity2.class, lost);
        assertTrue("saved but not loaded back: " + lost, lost.isEmpty());
    }

    @Test
    public void builtInPlacesKeepOneFixedRowAcrossBoth() throws Exception {
        map a = Robolectric.buildActivity(map.class).get();
        trackMe_Detail b = Robolectric.buildActivity(trackMe_Detail.class).get();
        a.currentLocationName = "School";
        a.updateMaster("CurrentLocation");
        b.currentLocationName = "Parking";
        b.updateMaster("CurrentLocation");
        b.currentLocationName = "School";
        b.currentLocationGeofence = "true";
        b.updateMaster("CurrentLocation");
        a.currentLocationName = "Gym";
        a.updateMaster("CurrentLocation");
        b.currentLocationName = "Gym";
        b.currentLocationGeoradius = 250;
        b.updateMaster("CurrentLocation");

        assertEquals(3, idOf("School"));
        assertEquals(4, idOf("Parking"));
        assertEquals(5, idOf("Gym"));
        a.loadMaster("CurrentLocation");
        assertEquals(3, a.currentLocationRowCount);
        for (int i = 0; i < a.currentLocationRowCount; i++) {
            if (a.currentLocationRows[i][1].equals("School")) assertEquals("true", a.currentLocationRows[i][8]);
            if (a.currentLocationRows[i][1].equals("Gym")) assertEquals("250", a.currentLocationRows[i][9]);
        }
    }

    private int idOf(String name) {
        try (Cursor c = db.queryIdByColumn(name, "name", "location_list")) {
            assertEquals(name + " rows", 1, c.getCount());
            return c.getInt(c.getColumnIndexOrThrow("id"));
        }
    }

    /**
     * Every plain field of the base gets a value of its own; each record is saved with all of them and
     * loaded into a fresh screen: a stored value must come back in the field it was saved from, and
     * as many yes/no values must come back as were stored.
     */
    private void roundTrip(Object pristine, Object saver, Object loader, Class<?> base, List<String> lost) throws Exception {
        Method save = base.getMethod("updateMaster", String.class);
        Method load = base.getMethod("loadMaster", String.class);
        List<Field> fields = new ArrayList<>();
        for (Field f : base.getDeclaredFields()) {
            Class<?> t = f.getType();
            int m = f.getModifiers();
            if (Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
            if (t == String.class || t == int.class || t == boolean.class || t == double.class) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        for (String tag : RECORDS) {
            copy(fields, pristine, saver);
            Map<String, Field> byValue = new HashMap<>();
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                Class<?> t = f.getType();
                Object value = t == boolean.class ? !(Boolean) f.get(pristine)
                        : t == int.class ? (Object) (100000 + i) : t == double.class ? (Object) (i + 0.5) : "t-" + f.getName();
                f.set(saver, value);
                if (t != boolean.class) byValue.put(String.valueOf(value), f);
            }
            save.invoke(saver, tag);
            copy(fields, pristine, loader);
            load.invoke(loader, tag);
            JSONObject json = new JSONObject(stored(tag));
            int yesNo = 0, flipped = 0;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String stored = json.getString(keys.next());
                if (stored.equals("true") || stored.equals("false")) yesNo++;
                Field f = byValue.get(stored);
                if (f != null && !f.get(saver).equals(f.get(loader))) lost.add(base.getSimpleName() + " " + tag + "." + f.getName());
            }
            for (Field f : fields) {
                if (f.getType() == boolean.class && !f.get(loader).equals(f.get(pristine))) flipped++;
            }
            if (yesNo != flipped) lost.add(base.getSimpleName() + " " + tag + ": " + yesNo + " yes/no values stored, " + flipped + " loaded");
        }
    }

    private static void copy(List<Field> fields, Object from, Object to) throws IllegalAccessException {
        for (Field f : fields) f.set(to, f.get(from));
    }

    private String stored(String tag) throws Exception {
        try (Cursor c = db.getCpParamByTag(tag)) {
            return new JSONObject(c.getString(c.getColumnIndexOrThrow("param"))).toString();
        }
    }

    @Test
    public void newTrackMeSessionStoresPointAndPostsLinks() throws Exception {
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        map screen = Robolectric.buildActivity(map.class).get();
        screen.preferences = app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        screen.loadMaster("HelpRegistrationData"); // as the screens do on opening
        screen.locationLatitude = 40.5;
        screen.locationLongitude = -74.25;
        screen.locationDate = "16-Dec-26 10:15:30";
        screen.updateMaster("location");
        screen.loadMaster("HelpRequestData");
        screen.trackMeActive = true;
        screen.trackMeNew = true;
        screen.trackMeStatus = "help_new";
        screen.myHelpStatus = true;
        screen.updateMaster("HelpRequestData");

        screen.processTrackMe();

        // the history screens find a session's points by summary date + time + type
        screen.loadMaster("TrackMeSummary");
        assertEquals(1, screen.trackMeSummaryRowCount);
        String[] summary = screen.trackMeSummaryRows[0];
        assertEquals("Ann", summary[1]);
        String key = summary[2] + summary[3] + summary[5];
        try (Cursor points = db.getTrackmeDetailByKey(key)) {
            assertEquals(1, points.getCount());
        }

        assertTrue("trackme.php not received", TestSupport.waitFor(() -> server.last("trackme.php") != null, 10000));
        Main.Request post = server.last("trackme.php");
        assertEquals("help_new", post.param("trackMeStatus"));
        assertEquals("robolectric", post.param("device"));
        assertEquals(summary[2], post.param("start_date"));
        assertEquals("16-Dec-2026", post.param("curr_date"));
        assertEquals("p", post.param("server"));
        String trackme = "http://127.0.0.1:" + server.port() + "/CP/trackme.html?k=";
        String first = post.param("f1_url");
        assertNotNull(first);
        assertTrue(first, first.startsWith(trackme));
        String link = new String(Base64.decode(first.substring(trackme.length()), Base64.DEFAULT));
        assertTrue(link, link.startsWith("robolectric"));
        assertTrue(link, link.contains("&x=40.5&y=-74.25"));
        assertTrue(link, link.contains("&n=Ann"));
        assertTrue(link, link.endsWith("&s=p&f=1"));
        assertTrue(post.param("f2_url"), post.param("f2_url").startsWith(trackme));
        assertTrue(post.param("url"), post.param("url").startsWith(trackme));

        screen.loadMaster("HelpRequestData");
        assertEquals("open", screen.trackMeStatus);
    }

    @Test
    public void emergencyCallDialsStoredNumberExceptInTestMode() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        generic_alert screen = Robolectric.buildActivity(generic_alert.class).get();
        screen.loadMaster("HelpRequestData");
        screen.emerPolice = " 911 ";
        screen.updateMaster("HelpRequestData");

        screen.testMode = true;
        screen.callEmergencyServices();
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.testMode = false;
        screen.callEmergencyServices();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:911", call.getDataString());
    }
}
