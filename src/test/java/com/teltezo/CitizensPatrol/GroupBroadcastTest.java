/*
 * Drives the Group Broadcast tab of MainActivity and the received-messages list under Robolectric
 * against a local stub server, checking both what the stub receives and what lands in the app
 * database. Each test starts from setUp, which resets the stub through TestSupport, clears the
 * RunTimeVariables preferences and stores a registration. Tests then seed rows through received or
 * records through TestSupport.writeRecord before opening the tab with openGroupTab. Posts are made
 * off the main thread, so assertions about them poll with TestSupport.waitFor, while database and
 * screen state are checked directly.
 */
package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Group Broadcast tab (BroadcastFragment in MainActivity) and the received-messages list
 * (group_message_list): group names are saved and posted to groupregister.php; a message goes to
 * groupbroadcast.php and is kept as "Sent"; bad input is refused; View Messages opens the list (or,
 * in the free build without premium or subscription, the latest message in alert7), where a
 * message opens in alert7 marked read and checked messages are deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupBroadcastTest {
    /**
     * Stub server from TestSupport.setUp; last(name) gives the latest request to an endpoint or
     * null, and received(name) gives all of them, which the tests use to count posts.
     */
    private Main server;
    private Context app;
    /**
     * Shared database singleton for the application; tests seed and read it directly, so rows
     * written here are what the screens load.
     */
    private CitizensPatrolServer db;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        db = CitizensPatrolServer.getInstance(app);
        // Clearing isolates each test from the one before; commit writes synchronously, so
        // appFirstRun false is stored before any activity reads it.
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().clear().putBoolean("appFirstRun", false).commit();
        TestSupport.writeRegistration(app, "Ann Lee", "5550100", "ann@example.com");
    }

    /**
     * TabNumber 3 selects the Group Broadcast tab; setup drives the activity to resumed, and
     * idling the main looper lets posted fragment transactions and UI work finish before views are
     * touched.
     */
    private MainActivity openGroupTab() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("TabNumber", 3);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Searches the attached fragments so a test can read the tab's statusMessage field; it throws
     * an AssertionError instead of returning null, failing the test at once if the tab was never
     * created.
     */
    private BroadcastFragment fragment(MainActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof BroadcastFragment) return (BroadcastFragment) f;
        }
        throw new AssertionError("no BroadcastFragment");
    }

    /**
     * Seeds one Received row for group Runners; readStatus lands in the column read back as
     * broadcastRStatus, and the id is what the alert intent later carries, e.g. received(2, ...)
     * is expected as id 2.
     */
    private void received(int id, String message, String readStatus) {
        db.insertGroupBroadcast(id, "Received", "Runners", "16-Dec-2026", "10:15 AM", message, "Bob", "5550111",
                "40.5", "-74.25", "", readStatus, "No", "");
    }

    @Test
    public void saveGroupsAndSendMessage() throws Exception {
        MainActivity screen = openGroupTab();
        ((EditText) screen.findViewById(R.id.group1Field)).setText("Runners");
        screen.findViewById(R.id.registerButton).performClick();
        // Registering posts in the background, so the test polls for up to ten seconds, then also
        // checks that the group was saved in the stored registration JSON under BGroup1.
        assertTrue("groupregister.php not received", TestSupport.waitFor(() -> server.last("groupregister.php") != null, 10000));
        assertEquals("Runners", server.last("groupregister.php").param("group1"));
        assertEquals("5550100", server.last("groupregister.php").param("phone"));
        assertEquals("Runners", new JSONObject(db.getCpParamByTag("HelpRegistrationData").getString(0)).getString("BGroup1"));

        ((EditText) screen.findViewById(R.id.messageField)).setText("Meet at the gate");
        // With group1 saved, sending uses it as broadcast_group; the driver option is not chosen,
        // so the post carries the registered name and msgVehicleUser No.
        screen.findViewById(R.id.sendButton).performClick();
        assertTrue("groupbroadcast.php not received", TestSupport.waitFor(() -> server.last("groupbroadcast.php") != null, 10000));
        Main.Request post = server.last("groupbroadcast.php");
        assertEquals("Runners", post.param("broadcast_group"));
        assertEquals("Meet at the gate", post.param("broadcast_msg"));
        assertEquals("Ann Lee", post.param("my_name"));
        assertEquals("No", post.param("msgVehicleUser"));
        // The sent message is kept locally with type Sent, and its row id must equal the
        // broadcast_id in the post, tying the local copy to the posted one.
        try (Cursor sent = db.getGroupBroadcastByMessageType("Sent")) {
            assertEquals(1, sent.getCount());
            assertEquals("Meet at the gate", sent.getString(sent.getColumnIndexOrThrow("broadcastMessage")));
            assertEquals(post.param("broadcast_id"), sent.getString(sent.getColumnIndexOrThrow("id")));
        }
    }

    @Test
    public void groupMessageAfterDriverMessageGoesUnderTheUsersName() throws Exception {
        // The vehicle tracker flag and active vehicle name make the driver option usable; with
        // driverRadio checked the post goes out under the vehicle name with msgVehicleUser Yes.
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("VehicleTrackerFlag", "true").put("VehicleActiveName", "Bus 7"));
        TestSupport.writeRecord(app, "HelpRegistrationData", new JSONObject().put("BGroup1", "Runners"));
        MainActivity screen = openGroupTab();
        ((RadioButton) screen.findViewById(R.id.driverRadio)).setChecked(true);
        ((EditText) screen.findViewById(R.id.messageField)).setText("Bus is late");
        screen.findViewById(R.id.sendButton).performClick();
        // Waiting on the count of posts rather than on last tells the first and second sends
        // apart.
        assertTrue(TestSupport.waitFor(() -> server.received("groupbroadcast.php").size() == 1, 10000));
        assertEquals("Bus 7", server.last("groupbroadcast.php").param("my_name"));
        assertEquals("Yes", server.last("groupbroadcast.php").param("msgVehicleUser"));

        ((RadioButton) screen.findViewById(R.id.group1Radio)).setChecked(true);
        ((EditText) screen.findViewById(R.id.messageField)).setText("  Meet at the gate  ");
        // Switching back to group1Radio must restore the user's own name and No, and the
        // surrounding spaces are trimmed from the message before posting.
        screen.findViewById(R.id.sendButton).performClick();
        assertTrue(TestSupport.waitFor(() -> server.received("groupbroadcast.php").size() == 2, 10000));
        Main.Request post = server.last("groupbroadcast.php");
        assertEquals("Runners", post.param("broadcast_group"));
        assertEquals("Ann Lee", post.param("my_name"));
        assertEquals("No", post.param("msgVehicleUser"));
        assertEquals("Meet at the gate", post.param("broadcast_msg"));
    }

    @Test
    public void badInputIsRefused() throws Exception {
        MainActivity screen = openGroupTab();
        BroadcastFragment tab = fragment(screen);
        ((EditText) screen.findViewById(R.id.messageField)).setText("Hello");
        // No group is saved yet, so sending is refused and only statusMessage changes.
        screen.findViewById(R.id.sendButton).performClick();
        assertEquals("Invalid Group", tab.statusMessage);

        ((EditText) screen.findViewById(R.id.group1Field)).setText(new String(new char[61]).replace('\0', 'g'));
        screen.findViewById(R.id.registerButton).performClick();
        assertEquals("Group-1 length is greater than 60 characters!!", tab.statusMessage);

        // With no stored messages, View Messages reports none instead of opening the list.
        screen.findViewById(R.id.viewMessagesButton).performClick();
        assertEquals("No messages found!!", tab.statusMessage);
        // The sleep gives any stray background post time to reach the stub, so the null checks can
        // catch a request that was sent anyway.
        Thread.sleep(300);
        assertNull(server.last("groupbroadcast.php"));
        assertNull(server.last("groupregister.php"));
    }

    @Test
    public void viewOpenAndDeleteReceivedMessages() throws Exception {
        received(1, "First", "Old");
        received(2, "Second", "New");
        MainActivity screen = openGroupTab();
        // The premium flag is not set false here, so View Messages opens the full list, passing
        // type Received.
        screen.findViewById(R.id.viewMessagesButton).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(group_message_list.class.getName(), open.getComponent().getClassName());
        assertEquals("Received", open.getStringExtra("type"));

        group_message_list list = Robolectric.buildActivity(group_message_list.class, open).setup().get();
        ListView rows = list.findViewById(android.R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        // newest first: tick "Second", delete it
        View second = rows.getAdapter().getView(0, null, rows);
        second.findViewById(R.id.message_select).performClick();
        TestSupport.click(list, "Delete");
        assertEquals(1, rows.getAdapter().getCount());
        try (Cursor left = db.getGroupBroadcastByMessageType("Received")) {
            assertEquals(1, left.getCount());
            assertEquals("First", left.getString(left.getColumnIndexOrThrow("broadcastMessage")));
        }

        View first = rows.getAdapter().getView(0, null, rows);
        // Clicking the remaining row opens alert7 for id 1 with type Received, and its stored read
        // status is Old afterwards, the read value.
        first.findViewById(R.id.message_row).performClick();
        Intent alert = shadowOf(list).getNextStartedActivity();
        assertEquals("alert7", alert.getStringExtra("alertType"));
        assertEquals(1, alert.getIntExtra("id", -1));
        assertEquals("Received", alert.getStringExtra("type"));
        try (Cursor read = db.getGroupBroadcastByMessageType("Received")) {
            assertEquals(1, read.getCount());
            assertEquals("Old", read.getString(read.getColumnIndexOrThrow("broadcastRStatus")));
        }
    }

    @Test
    public void freeUserWithoutSubscriptionSeesLatestOnly() throws Exception {
        // With isPremium false and no subscription recorded, View Messages skips the list and
        // opens generic_alert with alert7 for id 2, the latest received message.
        TestSupport.writeRecord(app, "HelpRegistrationData", new JSONObject().put("isPremium", "false"));
        received(1, "First", "Old");
        received(2, "Second", "New");
        MainActivity screen = openGroupTab();
        screen.findViewById(R.id.viewMessagesButton).performClick();
        Intent alert = shadowOf(screen).getNextStartedActivity();
        assertEquals(generic_alert.class.getName(), alert.getComponent().getClassName());
        assertEquals("alert7", alert.getStringExtra("alertType"));
        assertEquals(2, alert.getIntExtra("id", -1));
        assertEquals("Received", alert.getStringExtra("type"));
    }
}
