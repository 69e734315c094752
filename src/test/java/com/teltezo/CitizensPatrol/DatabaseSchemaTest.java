/*
 * Checks the app's SQLite helper in two ways. First it builds a fresh database and compares its
 * version and table list with the expected names. Then it hand-builds a version 1 database, lets
 * the helper upgrade it, and compares the table and column shapes with the fresh one, along with
 * the values that survive in the old rows. Every helper is built reflectively on its own file,
 * through a ContextWrapper that redirects getDatabasePath. Each one is recorded so tearDown can
 * close it. Within a test, the fresh database is created once and reused both as the reference
 * schema and as the source of CREATE statements for unchanged tables.
 */
package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import db.CitizensPatrolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The app database (db.CitizensPatrolServer, schema version 9): a fresh install gets every table,
 * and a database written by the oldest version is upgraded by onUpgrade with its rows kept and
 * ends up with the same tables and columns as a fresh one. Each helper gets its own file so the
 * process-wide singleton is left alone.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSchemaTest {
    /**
     * Kept in alphabetical order because columns() returns a TreeMap whose key set is sorted, and
     * the first test compares this list with that key set; a new table must be added at its sorted
     * position or the equality fails.
     */
    private static final List<String> TABLES = Arrays.asList("admin_capacity", "admin_driver", "admin_route",
            "admin_vehicle", "contact_tracking", "cp_master", "group_broadcast", "helper_data", "location_list",
            "server_requests", "trackme_detail", "trackme_summary", "vehicle_tracking", "waypoints");

    private Context app;
    /**
     * Every helper made by openHelper, so tearDown can close it and release its database file
     * before the next test.
     */
    private final List<CitizensPatrolServer> opened = new ArrayList<>();
    /**
     * Cached by fresh(), so within one test every call returns the same database and onCreate runs
     * once.
     */
    private SQLiteDatabase freshDb;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        for (CitizensPatrolServer helper : opened) helper.close();
    }

    @Test
    public void freshInstallCreatesEveryTableAtVersion9() throws Exception {
        SQLiteDatabase db = fresh();
        // getVersion reads the user_version that SQLiteOpenHelper stamps after onCreate, so this
        // proves the helper opened at version 9 rather than some earlier number.
        assertEquals(9, db.getVersion());
        // Copying the key set into a list makes the comparison order-sensitive; the TreeMap has
        // already sorted it, and columns() leaves out the framework's own tables.
        assertEquals(TABLES, new ArrayList<>(columns(db).keySet()));
    }

    @Test
    public void version1DatabaseUpgradesKeepingRows() throws Exception {
        // Taken before the old file exists, so the upgraded schema is compared with exactly what
        // onCreate produces.
        Map<String, List<String>> freshColumns = columns(fresh());
        // The nanoTime suffix gives each run a new file, so a leftover database already at version
        // 9 cannot skip onUpgrade.
        File file = new File(app.getCacheDir(), "v1-" + System.nanoTime() + ".db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // version 1 shapes, as the migration steps read them; the other tables never changed
        old.execSQL("create table trackme_summary(id integer primary key,name text,date text,time text)");
        old.execSQL("create table vehicle_tracking(id integer primary key,user_type text,org text,org_name text,vehicle text,"
                + "route text,route_desc text,track_active text,user_key text)");
        old.execSQL("create table location_list(id integer primary key,name text,date text,time text,latitude text,"
                + "longitude text,altitude text)");
        old.execSQL("create table cp_master(id integer primary key,param text,tag text unique)");
        old.execSQL("create table server_requests(id integer primary key, server text,param text, tag text)");
        // One row goes into each table whose shape changes, so the reads below can show which old
        // values were moved and which new columns got defaults.
        old.execSQL("insert into trackme_summary values(1,'walk','01-Dec-2026','10:00:00')");
        old.execSQL("insert into vehicle_tracking values(1,'User','ORG1','Org One','V1','R1','Route 1','True','key1')");
        old.execSQL("insert into location_list values(1,'Home','01-Dec-2026','10:00:00','40.5','-74.25','12')");
        old.execSQL("insert into cp_master values(1,'{\"server\":\"x\"}','defaults')");
        // The doubled quote is SQL's escape for one apostrophe, so the stored tag contains a
        // single quote, which the upgrade must carry through.
        old.execSQL("insert into server_requests values(1,'http://s/register.php','{}','CITIZEN''S PATROL_register')");
        // Tables outside this list are recreated from the fresh database's own CREATE text,
        // because their shape is the same in version 1. Waypoints and contact_tracking are in the
        // list so they stay absent, and the upgrade has to create them.
        for (String table : TABLES) {
            if (!Arrays.asList("trackme_summary", "vehicle_tracking", "location_list", "cp_master", "server_requests",
                    "waypoints", "contact_tracking").contains(table)) {
                // sqlite_master.sql holds each CREATE statement as the helper issued it; fresh()
                // is a separate file, so reading it leaves the old database untouched.
                try (Cursor c = fresh().rawQuery("select sql from sqlite_master where name=?", new String[]{table})) {
                    c.moveToFirst();
                    old.execSQL(c.getString(0));
                }
            }
        }
        // Stamping user_version 1 makes the helper's first open call onUpgrade from 1 instead of
        // onCreate.
        old.setVersion(1);
        // Closed so the helper can open the file itself.
        old.close();

        CitizensPatrolServer helper = openHelper(file);
        // This first open runs the upgrade; the version check then confirms it reached 9.
        SQLiteDatabase db = helper.getReadableDatabase();
        assertEquals(9, db.getVersion());
        // Map equality covers both the table set and each table's column order, so a migration
        // that adds a column at a different position from onCreate fails here.
        assertEquals(freshColumns, columns(db));

        // The helper's cursor is read without moveToFirst, so it must come back already positioned
        // on its first row.
        try (Cursor c = helper.getTrackmeSummaryList()) {
            assertEquals(1, c.getCount());
            // The old name value is expected under the new type column while name is blanked, and
            // the added org and help_request_id columns take "" and "0".
            assertEquals("walk", c.getString(c.getColumnIndexOrThrow("type")));
            assertEquals("", c.getString(c.getColumnIndexOrThrow("name")));
            assertEquals("01-Dec-2026", c.getString(c.getColumnIndexOrThrow("date")));
            assertEquals("", c.getString(c.getColumnIndexOrThrow("org")));
            assertEquals("0", c.getString(c.getColumnIndexOrThrow("help_request_id")));
        }
        try (Cursor c = helper.getLocationList()) {
            assertEquals(1, c.getCount());
            assertEquals("Home", c.getString(c.getColumnIndexOrThrow("name")));
            assertEquals("-74.25", c.getString(c.getColumnIndexOrThrow("longitude")));
            assertEquals("12", c.getString(c.getColumnIndexOrThrow("altitude")));
            // geofence and georad did not exist in version 1; the kept row must read their upgrade
            // defaults "false" and "100".
            assertEquals("false", c.getString(c.getColumnIndexOrThrow("geofence")));
            assertEquals("100", c.getString(c.getColumnIndexOrThrow("georad")));
        }
        try (Cursor c = helper.getVehicleTrackingByUserType("User")) {
            assertEquals(1, c.getCount());
            assertEquals("key1", c.getString(c.getColumnIndexOrThrow("user_key")));
            // user_id is new after version 1 and is left NULL for rows that came from the old
            // table.
            assertNull(c.getString(c.getColumnIndexOrThrow("user_id")));
        }
        try (Cursor c = helper.getCpParamByTag("defaults")) {
            // Column 0 of this cursor is the stored param JSON, which must come through unchanged.
            assertEquals("{\"server\":\"x\"}", c.getString(0));
        }
        assertEquals(1, helper.getRowCount("server_requests"));
        // the tables added by the upgrade take rows as the app writes them
        helper.insertWaypoint(1, "ORG1", "R1", "1", "Stop", "40.5", "-74.25");
        // Status, duration and its unit are passed as null here; the read-back below shows the
        // stored row with status Disabled and duration 1.
        helper.insertContactTracking(1, "k", "Request", "Bob", "5550101", "d", "t", "1", "2", "3", null, null, null, "r", "v");
        try (Cursor c = helper.getContactTrackingList()) {
            assertEquals("Disabled", c.getString(c.getColumnIndexOrThrow("status")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("duration")));
        }
        // Confirms the waypoint insert landed in the table the upgrade created.
        assertEquals(1, helper.getRowCount("waypoints"));
    }

    /** A helper of the app's own class on the given file (the app's one is a singleton on MyDBName.db). */
    private CitizensPatrolServer openHelper(final File file) throws Exception {
        // The Context constructor is looked up directly and made accessible, so the test gets a
        // separate instance instead of the singleton from getInstance.
        Constructor<CitizensPatrolServer> constructor = CitizensPatrolServer.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        // SQLiteOpenHelper resolves its file through getDatabasePath, so overriding it points this
        // helper at the given file, whatever name the helper asks for.
        CitizensPatrolServer helper = constructor.newInstance(new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return file;
            }
        });
        opened.add(helper);
        return helper;
    }

    /** A database the app's helper created on a new file (a fresh install). */
    private SQLiteDatabase fresh() throws Exception {
        // Built on first use only; later calls in the same test return the same handle.
        if (freshDb == null) {
            freshDb = openHelper(new File(app.getCacheDir(), "fresh-" + System.nanoTime() + ".db")).getReadableDatabase();
        }
        return freshDb;
    }

    /** Table name -> column names, for the app's tables. */
    private static Map<String, List<String>> columns(SQLiteDatabase db) {
        // A TreeMap sorts by table name, so two maps compare equal regardless of the order
        // sqlite_master lists the tables.
        Map<String, List<String>> result = new TreeMap<>();
        // Leaves out the framework's locale table and the AUTOINCREMENT counter table, which are
        // not part of the app's schema.
        try (Cursor t = db.rawQuery("select name from sqlite_master where type='table' and name not in "
                + "('android_metadata','sqlite_sequence')", null)) {
            while (t.moveToNext()) {
                List<String> names = new ArrayList<>();
                try (Cursor c = db.rawQuery("pragma table_info(" + t.getString(0) + ")", null)) {
                    while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("name")));
                }
                result.put(t.getString(0), names);
            }
        }
        return result;
    }
}
