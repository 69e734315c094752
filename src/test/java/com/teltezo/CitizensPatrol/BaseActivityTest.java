/*
 * Reflection-based Robolectric tests of updateMaster and loadMaster as declared on the two screen
 * base classes, reached through map and trackMe_Detail instances. roundTrip plants a distinct
 * value in every plain field of a base and saves each record tag. It then loads the tag into a
 * default instance and checks that every traceable value, and the right number of yes/no values,
 * came back. The second test writes built-in place names alternately through both bases and checks
 * that each name keeps a single row with a fixed id.
 */
package com.teltezo.CitizensPatrol;

import android.app.Application;
import android.database.Cursor;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the screens' base classes do for every screen (CitizenBaseActivity through map/generic_alert,
 * BaseActivity2 through trackMe_Detail): the stored records round-trip through updateMaster/loadMaster,
 * and built-in saved places keep one fixed row whichever base writes them.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Record tags round-tripped through each base, each one stored as a JSON object.
     */
    private static final String[] RECORDS = {"HelpRequestData", "HelpRegistrationData", "StatisticsData",
            "subscription", "defaults", "location", "admin_Data", "driver_Data"};

    private Application app;
    private CitizensPatrolServer db;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        db = CitizensPatrolServer.getInstance(app);
    }

    @Test
    public void everySavedValueLoadsBackInBothBases() throws Exception {
        List<String> lost = new ArrayList<>();
        // Three separate instances: one keeps default field values, one is filled and saved, one
        // receives the load. get() without create() leaves the fields at their constructor
        // defaults.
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
        // The same names are written through both bases, with the geofence flag and radius changed
        // on later writes. An existing row must be updated in place rather than a new one added.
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

        // Each place name keeps its own fixed id: 3, 4 and 5 here.
        assertEquals(3, idOf("School"));
        assertEquals(4, idOf("Parking"));
        assertEquals(5, idOf("Gym"));
        a.loadMaster("CurrentLocation");
        assertEquals(3, a.currentLocationRowCount);
        for (int i = 0; i < a.currentLocationRowCount; i++) {
            // Column 1 holds the place name, column 8 the geofence flag and column 9 the radius,
            // as set by the last write for that name.
            if (a.currentLocationRows[i][1].equals("School")) assertEquals("true", a.currentLocationRows[i][8]);
            if (a.currentLocationRows[i][1].equals("Gym")) assertEquals("250", a.currentLocationRows[i][9]);
        }
    }

    private int idOf(String name) {
        // Requires exactly one location_list row with that name, then returns its id.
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
        // getMethod finds only public methods, so both must be public on the base or a
        // subclass-visible parent.
        Method save = base.getMethod("updateMaster", String.class);
        Method load = base.getMethod("loadMaster", String.class);
        List<Field> fields = new ArrayList<>();
        // Only fields declared on the base itself are covered, not those of the concrete screen or
        // of further parents.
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
            // Saver starts each tag from the defaults; every field is then overwritten below.
            copy(fields, pristine, saver);
            Map<String, Field> byValue = new HashMap<>();
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                Class<?> t = f.getType();
                // Each planted value is unique, so a stored string leads back to one field: the
                // int at index 2 becomes 100002, a double at index 2 becomes 2.5, a String becomes
                // "t-" plus its name. Booleans are flipped from their default and cannot be traced
                // this way.
                Object value = t == boolean.class ? !(Boolean) f.get(pristine)
                        : t == int.class ? (Object) (100000 + i) : t == double.class ? (Object) (i + 0.5) : "t-" + f.getName();
                f.set(saver, value);
                if (t != boolean.class) byValue.put(String.valueOf(value), f);
            }
            save.invoke(saver, tag);
            // Loader is reset to the defaults, so any field that differs afterwards was set by
            // loadMaster.
            copy(fields, pristine, loader);
            load.invoke(loader, tag);
            JSONObject json = new JSONObject(stored(tag));
            int yesNo = 0, flipped = 0;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String stored = json.getString(keys.next());
                if (stored.equals("true") || stored.equals("false")) yesNo++;
                Field f = byValue.get(stored);
                // A stored value that matches a planted one must reappear in that same field of
                // the loader.
                if (f != null && !f.get(saver).equals(f.get(loader))) lost.add(base.getSimpleName() + " " + tag + "." + f.getName());
            }
            for (Field f : fields) {
                // Every saver boolean was flipped, so each boolean that loaded back shows up as
                // differing from the default.
                if (f.getType() == boolean.class && !f.get(loader).equals(f.get(pristine))) flipped++;
            }
            // Stored "true"/"false" strings and flipped fields must match in number, e.g. 3 stored
            // against 2 flipped means one yes/no value was saved but never loaded.
            if (yesNo != flipped) lost.add(base.getSimpleName() + " " + tag + ": " + yesNo + " yes/no values stored, " + flipped + " loaded");
        }
    }

    private static void copy(List<Field> fields, Object from, Object to) throws IllegalAccessException {
        for (Field f : fields) f.set(to, f.get(from));
    }

    private String stored(String tag) throws Exception {
        // Re-serialises the stored param JSON so roundTrip can parse it with its keys.
        try (Cursor c = db.getCpParamByTag(tag)) {
            return new JSONObject(c.getString(c.getColumnIndexOrThrow("param"))).toString();
        }
    }
}
