package com.teltezo.CitizensPatrol;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test support: runs the backend stand-in (stubs/server, stubserver.Main) on a free port, one per
 * test class, gives each test a fresh app database and points the app at the stand-in through the "defaults"
 * record in cp_master, written with the app's own helper db.CitizensPatrolServer. Call {@link #setUp(Object)}
 * from each test's @Before.
 */
public final class TestSupport {
    private static Main server;
    private static Class<?> owner;

    private TestSupport() {
    }

    /**
     * Starts the stand-in for this test class (a new one when the class changes), forgets what it stored
     * before, gives the app a fresh database in this test's data dir, hands ServerUtilities this test's
     * preferences and writes the defaults record. Returns the stand-in.
     */
    public static synchronized Main setUp(Object test) throws IOException, JSONException {
        if (owner != test.getClass()) {
            if (server != null) server.stop();
            server = new Main();
            server.start(0);
            owner = test.getClass();
        }
        server.reset();
        Context app = RuntimeEnvironment.getApplication();
        freshDatabase(app);
        ServerUtilities.prefs = app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        ServerUtilities.prefsEditor = ServerUtilities.prefs.edit();
        ServerUtilities.serverRequestActive = false;
        ServerUtilities.serverAvailable = true;
        writeDefaults(app);
        return server;
    }

    /**
     * The helper singleton (and the static fields holding it) outlive a test, still bound to the first test's
     * data dir. It is moved to this test's context and reopened, so it creates a fresh MyDBName.db where the
     * app's own file code (backup, restore, upload) looks for it.
     */
    private static void freshDatabase(Context app) {
        CitizensPatrolServer helper = CitizensPatrolServer.getInstance(app);
        try {
            Field context = SQLiteOpenHelper.class.getDeclaredField("mContext");
            context.setAccessible(true);
            if (context.get(helper) != app) {
                helper.close();
                context.set(helper, app);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot move the database helper to this test", e);
        }
        helper.database = helper.getWritableDatabase();
    }

    public static Main server() {
        return server;
    }

    /** The base URL the app posts to (production path of the stand-in). */
    public static String baseUrl() {
        return "http://127.0.0.1:" + server.port() + "/CitizensPatrol/prod/src/";
    }

    /** Writes the four server keys into the "defaults" record, keeping any other keys already there. */
    public static void writeDefaults(Context context) throws JSONException {
        String host = "http://127.0.0.1:" + server.port();
        JSONObject values = new JSONObject();
        values.put("server", baseUrl());
        values.put("prodServer", baseUrl());
        values.put("devServer", host + "/CitizensPatrol/dev/src/");
        values.put("trackmeServer", host + "/CP/");
        writeRecord(context, "defaults", values);
    }

    /** Writes a registered user's "HelpRegistrationData" record (all values as text, as updateMaster does). */
    public static void writeRegistration(Context context, String name, String phone, String email) throws JSONException {
        JSONObject values = new JSONObject();
        values.put("registrationID", "test-fcm-token");
        values.put("PrefAppRegistered", "true");
        values.put("PrefMyDevice", "robolectric");
        values.put("PrefMyName", name);
        values.put("PrefMyPhone", phone);
        values.put("PrefMyEmail", email);
        values.put("sharePhone", "true");
        values.put("myCountry", "US");
        values.put("countryID", "US");
        values.put("registerDate", new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).format(new Date()));
        writeRecord(context, "HelpRegistrationData", values);
    }

    /** Merges values into the cp_master record of that tag: same id if the tag exists, else max(id)+1. */
    public static void writeRecord(Context context, String tag, JSONObject values) throws JSONException {
        CitizensPatrolServer db = CitizensPatrolServer.getInstance(context);
        JSONObject record = new JSONObject();
        int id;
        try (Cursor c = db.queryIdByColumn(tag, "tag", "cp_master")) {
            if (c != null && c.getCount() > 0) {
                id = c.getInt(c.getColumnIndexOrThrow("id"));
                try (Cursor p = db.getCpParamByTag(tag)) {
                    record = new JSONObject(p.getString(p.getColumnIndexOrThrow("param")));
                }
            } else {
                try (Cursor m = db.getMaxId("cp_master")) {
                    id = m.getInt(m.getColumnIndexOrThrow("id")) + 1;
                }
            }
        }
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            record.put(key, values.get(key));
        }
        db.insertCpMaster(id, record.toString(), tag);
    }

    /** Clicks the button that shows this text on the screen, as a user finds a button that has no id. */
    public static void click(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Runs the main looper (where replies and broadcasts are delivered) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }
}
