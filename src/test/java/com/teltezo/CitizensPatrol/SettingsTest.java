/*
 * Drives the Settings tab of MiscActivity under Robolectric against a local test server and checks
 * what it stores and posts. setUp resets the server through TestSupport, clears the
 * RunTimeVariables preferences and stores a registered user, so each test opens the tab with
 * openSettings and reads cp_master records back through record. The first test checks that choices
 * survive a full teardown and a second visit. The second walks one screen through Backup, Restore
 * and Factory Reset in that order, and the third puts an active help request in place before
 * pressing the action button.
 */
package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings tab (SettingsFragment in MiscActivity): unit, switches and own emergency numbers are
 * saved and shown again on the next visit; Backup copies the database locally and uploads it to
 * db_Backup.php; Restore offers the local copy (alert10); Factory Reset uploads first, then asks
 * (alert9); all three are refused while a help request is active.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Server returned by TestSupport.setUp; its received and last lists show which php endpoints
     * the app posted to.
     */
    private Main server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        // commit is synchronous, so the cleared preferences and the explicit appFirstRun=false are
        // in place before the activity is built.
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().clear().putBoolean("appFirstRun", false).commit();
        // Settings are saved next to this registration, and the backup file checked later is named
        // after the phone stored here.
        TestSupport.writeRegistration(app, "Ann Lee", "5550100", "ann@example.com");
    }

    /**
     * Builds MiscActivity on tab 0 and runs it to resumed with setup(), then drains the main
     * looper so posted UI work has finished before views are read; the controller is returned so a
     * test can drive the rest of the lifecycle.
     */
    private ActivityController<MiscActivity> openSettings() {
        Intent intent = new Intent(app, MiscActivity.class).putExtra("TabNumber", 0);
        ActivityController<MiscActivity> controller = Robolectric.buildActivity(MiscActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Parses the param text of a tag's cp_master record, taking column 0 of the returned cursor as
     * that text.
     */
    private JSONObject record(String tag) throws Exception {
        return new JSONObject(CitizensPatrolServer.getInstance(app).getCpParamByTag(tag).getString(0));
    }

    @Test
    public void choicesAreSavedAndShownAgain() throws Exception {
        // Picks miles, toggles the SMS and friend-only switches and turns off me_as_helper_switch,
        // which must leave police_text editable for the own number.
        ActivityController<MiscActivity> controller = openSettings();
        MiscActivity screen = controller.get();
        ((RadioButton) screen.findViewById(R.id.unit_mi)).performClick();
        screen.findViewById(R.id.sms_switch).performClick();
        screen.findViewById(R.id.friend_only_switch).performClick();
        // own numbers instead of the defaults
        screen.findViewById(R.id.me_as_helper_switch).performClick();
        EditText police = screen.findViewById(R.id.police_text);
        assertTrue(police.isEnabled());
        police.setText("112");
        // The stored values are read only after pause, stop and destroy, so the test covers the
        // save made when the tab is left.
        controller.pause().stop().destroy();

        assertEquals("Mi", record("HelpRegistrationData").getString("DistanceUnit"));
        JSONObject help = record("HelpRequestData");
        // Values are stored as text, and the SMS switch is stored inverted: one click gives noSMS
        // "true".
        assertEquals("true", help.getString("noSMS"));
        assertEquals("true", help.getString("friendOnly"));
        // me_as_helper_switch off is stored as defaultEmergency "false", together with the typed
        // police number.
        assertEquals("false", help.getString("defaultEmergency"));
        assertEquals("112", help.getString("emerPolice"));

        // A new activity reads everything back from storage: the SMS switch shows off because
        // noSMS is "true", and me_as_helper_switch off because defaultEmergency is "false".
        MiscActivity again = openSettings().get();
        assertTrue(((RadioButton) again.findViewById(R.id.unit_mi)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.sms_switch)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.friend_only_switch)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.me_as_helper_switch)).isChecked());
        assertEquals("112", ((EditText) again.findViewById(R.id.police_text)).getText().toString());
    }

    @Test
    public void backupRestoreAndFactoryReset() throws Exception {
        // One screen instance goes through all three actions; the radio buttons choose what
        // action_button does, and the first press runs Backup without a radio click.
        MiscActivity screen = openSettings().get();
        screen.findViewById(R.id.action_button).performClick();
        // A non-zero length shows the database was copied into the files dir, not just created
        // empty.
        File local = new File(app.getFilesDir(), "MyDBName.db");
        assertTrue(local.length() > 0);
        // The upload runs off the main thread, so waitFor idles the looper until the server holds
        // a backup named after the registered phone and a db_Backup.php post, or ten seconds pass.
        assertTrue("db_Backup.php not received", TestSupport.waitFor(() -> server.backup("5550100.db") != null
                && server.last("db_Backup.php") != null, 10000));
        assertEquals("Manual", server.last("db_Backup.php").param("mode"));

        ((RadioButton) screen.findViewById(R.id.action_restore)).performClick();
        screen.findViewById(R.id.action_button).performClick();
        // Restore starts generic_alert with alertType alert10 and type Settings instead of
        // restoring at once.
        Intent restore = shadowOf(screen).getNextStartedActivity();
        assertEquals(generic_alert.class.getName(), restore.getComponent().getClassName());
        assertEquals("alert10", restore.getStringExtra("alertType"));
        assertEquals("Settings", restore.getStringExtra("type"));

        ((RadioButton) screen.findViewById(R.id.action_factory_reset)).performClick();
        screen.findViewById(R.id.action_button).performClick();
        // Factory Reset starts alert9 and finishes the screen; it also uploads again, with mode
        // Auto, so two db_Backup.php posts exist by the end.
        Intent reset = shadowOf(screen).getNextStartedActivity();
        assertEquals("alert9", reset.getStringExtra("alertType"));
        assertTrue(screen.isFinishing());
        assertTrue(TestSupport.waitFor(() -> server.received("db_Backup.php").size() == 2, 10000));
        assertEquals("Auto", server.last("db_Backup.php").param("mode"));
    }

    @Test
    public void refusedWhileHelpIsActive() throws Exception {
        // myHelpStatus "true" (as text) marks a help request as active.
        TestSupport.writeRecord(app, "HelpRequestData", new JSONObject().put("myHelpStatus", "true"));
        MiscActivity screen = openSettings().get();
        ((RadioButton) screen.findViewById(R.id.action_factory_reset)).performClick();
        screen.findViewById(R.id.action_button).performClick();
        assertEquals("Help Active!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        // The pause lets any background upload arrive, so an empty list means none was sent rather
        // than one still in flight.
        Thread.sleep(300);
        assertTrue(server.received("db_Backup.php").isEmpty());
    }
}
