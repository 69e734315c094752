/*
 * Exercises the helper_list, trackMe_summary and trackMe_Detail screens by seeding the database
 * and stored records directly, building each activity with Robolectric, and checking list rows,
 * started intents and posts at the stub server. setUp resets the stub and preferences, then stores
 * a registration and a current location; the helper distances and the map link coordinates come
 * from that location. The trip helper writes a summary row plus two detail points tied by a key
 * built from date, time and type, and the summary screen deletes and opens details through that
 * same key. Posts are awaited with TestSupport.waitFor; short sleeps come before checks that a
 * post was not repeated.
 */
package com.teltezo.CitizensPatrol;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The history screens: helper_list (helpers with distance and status; call, map, reject through
 * helper_status.php; an empty list survives a refresh), trackMe_summary (trips listed; delete
 * removes the trip and its points and posts trackme.php "deleted" once; the active trip is kept;
 * a refresh deletes nothing; a row opens its detail) and trackMe_Detail (the trip's points and its
 * trackme.html?k= link).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryListsTest {
    /**
     * One date for every trip row and detail key, so the keys trip builds match the ones the
     * screens build.
     */
    private static final String DATE = "16-Dec-2026";
    private Main server;
    private Context app;
    private CitizensPatrolServer db;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        db = CitizensPatrolServer.getInstance(app);
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().clear().commit();
        TestSupport.writeRegistration(app, "Ann Lee", "5550100", "ann@example.com");
        // Current location; helper row distances and the x and y values in map links come from it.
        TestSupport.writeRecord(app, "location", new JSONObject().put("latitude", "40.5").put("longitude", "-74.25"));
    }

    private ListView list(android.app.Activity screen) {
        return screen.findViewById(android.R.id.list);
    }

    /**
     * Builds a fresh row view from the adapter for the position and reads one TextView, so the
     * text reflects the adapter's current data rather than an on-screen view.
     */
    private String rowText(ListView rows, int position, int id) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
    }

    @Test
    public void helpersListedCalledMappedAndRejected() throws Exception {
        // myHelpStatus true marks the user's own help request as active under id REQ1, which later
        // goes out as requestID in the reject post.
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("myHelpStatus", "true").put("HelpRequestID", "REQ1"));
        // Bob is 0.01 degrees of latitude north of the stored location, about 1.11 km, the
        // distance shown in his row; his status fields give Accepted, while Cy's give Friend.
        db.insertHelperData(1, "Bob", "dev-b", "5550111", "40.51", "-74.25", "false", "N", "Y", "Y");
        db.insertHelperData(2, "Cy", "dev-c", "5550122", "40.5", "-74.26", "false", "Y", "S", "N");
        // CALL_PHONE is granted so the call icon starts ACTION_CALL with the helper's number,
        // which the test reads from the next started intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        helper_list screen = Robolectric.buildActivity(helper_list.class).setup().get();
        ListView rows = list(screen);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Bob", rowText(rows, 0, R.id.nameView));
        assertEquals("Accepted", rowText(rows, 0, R.id.statusView));
        assertEquals("1.11 Km", rowText(rows, 0, R.id.distanceView));
        assertEquals("Friend", rowText(rows, 1, R.id.statusView));

        rows.getAdapter().getView(0, null, rows).findViewById(R.id.callIcon).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550111", call.getDataString());

        TestSupport.click(screen, "Map");
        Intent map = shadowOf(screen).getNextStartedActivity();
        // The map link is the stub server's helperData page with a Base64 k parameter; decoded, it
        // carries the device id, the request id, the stored coordinates and s=p.
        String prefix = "http://127.0.0.1:" + server.port() + "/CP/helperData.html?k=";
        String url = map.getStringExtra("url");
        assertTrue(url, url.startsWith(prefix));
        assertEquals("robolectric&r=REQ1&x=40.5&y=-74.25&s=p",
                new String(Base64.decode(url.substring(prefix.length()), Base64.DEFAULT)));

        // Ticking the second row and rejecting removes it from the list at once and posts
        // rejectHelp with that helper's device and phone.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.checkBox).performClick();
        screen.findViewById(R.id.rejectButton).performClick();
        assertEquals(1, list(screen).getAdapter().getCount());
        assertTrue("helper_status.php not received", TestSupport.waitFor(() -> server.last("helper_status.php") != null, 10000));
        Main.Request post = server.last("helper_status.php");
        assertEquals("rejectHelp", post.param("help_type"));
        assertEquals("REQ1", post.param("requestID"));
        assertEquals("dev-c", post.param("helperDevice"));
        assertEquals("5550122", post.param("helperPhone"));
    }

    @Test
    public void rejectingTwoTickedHelpersKeepsTheThird() throws Exception {
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("myHelpStatus", "true").put("HelpRequestID", "REQ1"));
        db.insertHelperData(1, "Bob", "dev-b", "5550111", "40.51", "-74.25", "false", "N", "Y", "Y");
        db.insertHelperData(2, "Cy", "dev-c", "5550122", "40.5", "-74.26", "false", "Y", "S", "N");
        db.insertHelperData(3, "Dee", "dev-d", "5550133", "40.5", "-74.27", "false", "Y", "S", "N");
        helper_list screen = Robolectric.buildActivity(helper_list.class).setup().get();
        ListView rows = list(screen);
        // With two rows ticked, one helper_status.php post carries both device ids joined by a
        // comma in list order, and only the unticked third helper remains.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.checkBox).performClick();
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.checkBox).performClick();
        screen.findViewById(R.id.rejectButton).performClick();

        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals("Dee", rowText(list(screen), 0, R.id.nameView));
        assertTrue("helper_status.php not received", TestSupport.waitFor(() -> server.last("helper_status.php") != null, 10000));
        assertEquals("dev-b,dev-c", server.last("helper_status.php").param("helperDevice"));
    }

    @Test
    public void emptyHelperListSurvivesRefresh() throws Exception {
        // An active request with no helpers gives an empty adapter; the refresh must reload it
        // without error and without posting any rejection.
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("myHelpStatus", "true"));
        helper_list screen = Robolectric.buildActivity(helper_list.class).setup().get();
        assertEquals(0, list(screen).getAdapter().getCount());
        app.sendBroadcast(new Intent("refresh_helper_list").putExtra("message", "refresh"));
        // Idling the main looper delivers the refresh broadcast before the count is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(screen).getAdapter().getCount());
        Thread.sleep(300);
        assertTrue(server.received("helper_status.php").isEmpty());
    }

    /**
     * The detail key is date, time and type joined with no separator, e.g. time 10:15:30 and a
     * one-space type end the key in "10:15:30 "; detail ids are id*10 and id*10+1, so trips 1 to 3
     * never collide.
     */
    private void trip(int id, String time, String type) {
        db.insertTrackmeSummary(id, "Ann Lee", DATE, time, type, "", "", "");
        String key = DATE + time + type;
        db.insertTrackmeDetail(id * 10, key, "Ann Lee", DATE, time, "40.5", "-74.25", "10", "0", "5");
        db.insertTrackmeDetail(id * 10 + 1, key, "Ann Lee", DATE, time, "40.51", "-74.25", "12", "10", "5");
    }

    /**
     * Row count of a whole table, used to check what deletes and refreshes did to the database.
     */
    private int count(String table) {
        return db.getRowCount(table);
    }

    @Test
    public void summaryDeletesTripOnceAndKeepsActiveOne() throws Exception {
        // The type is a single space, so both keys end in a space; TrackMeActiveName below is that
        // same space, so the active record matches trip 2 on date, time and name.
        trip(1, "10:15:30", " ");
        trip(2, "11:00:00", " ");
        // trip 2 is the one running now
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("TrackMeActive", "true")
                .put("TrackMeActiveDate", DATE).put("TrackMeActiveTime", "11:00:00").put("TrackMeActiveName", " "));
        trackMe_summary screen = Robolectric.buildActivity(trackMe_summary.class).setup().get();
        ListView rows = list(screen);
        assertEquals(2, rows.getAdapter().getCount());
        // newest first
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.row_checkbox).performClick();
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.row_checkbox).performClick();
        // every row ticked counts as "select all": the first press only asks to confirm
        TestSupport.click(screen, "Delete");
        assertEquals(2, list(screen).getAdapter().getCount());
        // The second press deletes every ticked trip except the active one, so trip 2 stays, while
        // trip 1 loses its summary row and its detail points.
        TestSupport.click(screen, "Delete");

        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals("11:00:00", rowText(list(screen), 0, R.id.time_text));
        assertEquals(1, count("trackme_summary"));
        try (Cursor gone = db.getTrackmeDetailByKey(DATE + "10:15:30 ")) {
            assertEquals(0, gone.getCount());
        }
        // The deletion is reported with status deleted and the trip's start date and time; the
        // half-second sleep then confirms that no second trackme.php post follows.
        assertTrue("trackme.php not received", TestSupport.waitFor(() -> server.last("trackme.php") != null, 10000));
        Main.Request post = server.last("trackme.php");
        assertEquals("deleted", post.param("trackMeStatus"));
        assertEquals(DATE, post.param("start_date"));
        assertEquals("10:15:30", post.param("start_time"));
        assertEquals("robolectric", post.param("device"));
        Thread.sleep(500);
        assertEquals(1, server.received("trackme.php").size());

        // a trip stored meanwhile shows after the refresh broadcast, which deletes nothing that is ticked
        trip(3, "12:00:00", "R");
        // Refresh reloads from the database, so the trip written after the screen opened appears;
        // it is the newest, lands at position 0 and is ticked there.
        TestSupport.click(screen, "Refresh");
        rows = list(screen);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.row_checkbox).performClick();
        // The refresh broadcast rebuilds the list without acting on the tick: both trips stay in
        // the list and the table, and no further trackme.php post is made.
        app.sendBroadcast(new Intent("refresh_trackme_summary").putExtra("message", "refresh"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list(screen).getAdapter().getCount());
        assertEquals(2, count("trackme_summary"));
        assertEquals(1, server.received("trackme.php").size());
    }

    @Test
    public void tripOpensDetailWithPointsAndLink() throws Exception {
        trip(1, "10:15:30", " ");
        trackMe_summary summary = Robolectric.buildActivity(trackMe_summary.class).setup().get();
        ListView rows = list(summary);
        // Clicking the row layout opens trackMe_Detail with detailKey equal to the key trip built,
        // trailing space included.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.row_layout).performClick();
        Intent open = shadowOf(summary).getNextStartedActivity();
        assertEquals(trackMe_Detail.class.getName(), open.getComponent().getClassName());
        assertEquals(DATE + "10:15:30 ", open.getStringExtra("detailKey"));

        // The detail screen is built from that intent and the looper is idled so its points list
        // and summary fields are filled before they are read.
        trackMe_Detail detail = Robolectric.buildActivity(trackMe_Detail.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list(detail).getAdapter().getCount());
        assertEquals("Ann Lee", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        // Max speed and total distance come from the two stored points only, since no other detail
        // rows share the key.
        assertEquals("36 Kmph", ((TextView) detail.findViewById(R.id.maxSpeed)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.totalDistance).getVisibility());

        TestSupport.click(detail, "Map");
        Intent map = shadowOf(detail).getNextStartedActivity();
        String prefix = "http://127.0.0.1:" + server.port() + "/CP/trackme.html?k=";
        String url = map.getStringExtra("url");
        assertTrue(url, url.startsWith(prefix));
        // The decoded k value is checked in pieces: device and the first point's latitude at the
        // start, longitude and name with empty o and p in the middle, then date, start time, unit
        // Km and s=p at the end, leaving the parts between unpinned.
        String k = new String(Base64.decode(url.substring(prefix.length()), Base64.DEFAULT));
        assertTrue(k, k.startsWith("robolectric&x=40.5"));
        assertTrue(k, k.contains("&y=-74.25&n=Ann Lee&o=&p=&"));
        assertTrue(k, k.endsWith("&d=" + DATE + "&t=10:15:30&u=Km&s=p"));
    }
}
