/*
 * Exercises the Profile tab, opened as MiscActivity tab 2, against the test server. setUp clears
 * the RunTimeVariables preferences and gives the device an ANDROID_ID. Each test writes its own
 * HelpRegistrationData record, opens the tab through openProfile, types into the fields and
 * presses the register button. Outcomes are read from the server's recorded register.php post,
 * from the stored record via record(), from the latest alert dialog, or from the activities the
 * screen started, with offer() picking out a started generic_alert.
 */
package com.teltezo.CitizensPatrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profile tab (RegisterFragment in MiscActivity): registration posts register.php with the typed
 * details and marks the device registered; bad input is refused with its message; deactivation
 * opens generic_alert alert6 (its unregister.php post: GenericAlertTest); a registered first run
 * offers the local backup (alert10).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private Main server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        // Removes flags such as appFirstRun left by earlier tests, so each test starts in the
        // first-run state unless it sets the flag itself.
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().clear().commit();
        // a device has an ANDROID_ID; Robolectric's is unset
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
    }

    private MiscActivity openProfile() {
        Intent intent = new Intent(app, MiscActivity.class).putExtra("TabNumber", 2);
        // setup() runs create, start and resume, so the tab's views exist by the time the test
        // types into them.
        ActivityController<MiscActivity> controller = Robolectric.buildActivity(MiscActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void type(MiscActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private JSONObject record(String tag) throws Exception {
        // Parses the first value stored under the tag as a JSON object.
        return new JSONObject(CitizensPatrolServer.getInstance(app).getCpParamByTag(tag).getString(0));
    }

    @Test
    public void newUserRegistersWithServer() throws Exception {
        // a device that has its token but is not registered yet
        TestSupport.writeRecord(app, "HelpRegistrationData", new JSONObject().put("registrationID", "tok-1")
                .put("PrefAppRegistered", "false").put("PrefMyDevice", "dev-1"));
        MiscActivity screen = openProfile();
        // The field ids do not match what they hold. The register.php params show first_name_input
        // as the user's name and last_name_input as the phone. street_input, city_input and
        // secondary_email_input hold friend 1's name, phone and email, and phone_input and
        // alternate_phone_input hold friend 2's name and phone.
        type(screen, R.id.first_name_input, "Ann Lee");
        type(screen, R.id.last_name_input, "5550100");
        type(screen, R.id.email_input, "ann@example.com");
        type(screen, R.id.street_input, "Bob");
        type(screen, R.id.city_input, "5550111");
        type(screen, R.id.secondary_email_input, "bob@example.com");
        type(screen, R.id.phone_input, "Cy");
        type(screen, R.id.alternate_phone_input, "5550122");
        screen.findViewById(R.id.register_button).performClick();

        // Registration posts off the main thread, so the test polls for up to 10000 ms.
        assertTrue("register.php not received", TestSupport.waitFor(() -> server.last("register.php") != null, 10000));
        Main.Request post = server.last("register.php");
        assertEquals("Ann Lee", post.param("name"));
        assertEquals("5550100", post.param("phone"));
        assertEquals("ann@example.com", post.param("email"));
        // device and gcm_regid come from the stored PrefMyDevice and registrationID, not from
        // typed fields.
        assertEquals("dev-1", post.param("device"));
        assertEquals("tok-1", post.param("gcm_regid"));
        assertEquals("Bob", post.param("friend1_name"));
        assertEquals("5550111", post.param("friend1_phone"));
        assertEquals("bob@example.com", post.param("friend1_email"));
        assertEquals("Cy", post.param("friend2_name"));
        assertEquals("5550122", post.param("friend2_phone"));

        JSONObject stored = record("HelpRegistrationData");
        // After the post, the stored record is marked registered and holds the typed names.
        assertEquals("true", stored.getString("PrefAppRegistered"));
        assertEquals("Ann Lee", stored.getString("PrefMyName"));
        assertEquals("Bob", stored.getString("PrefMyF1Name"));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MiscActivity.class.getName(), next.getComponent().getClassName());
        // A successful registration moves on to tab 0 and finishes the Profile screen.
        assertEquals(0, next.getIntExtra("TabNumber", -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void badInputIsRefused() throws Exception {
        // a new device whose token has not arrived yet
        TestSupport.writeRecord(app, "HelpRegistrationData", new JSONObject().put("registrationID", "")
                .put("PrefAppRegistered", "false"));
        MiscActivity screen = openProfile();
        // A name and phone with email still empty draw the incomplete-details message.
        type(screen, R.id.first_name_input, "Al");
        type(screen, R.id.last_name_input, "5550100");
        screen.findViewById(R.id.register_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter your complete details", shadowOf(dialog).getMessage().toString());

        type(screen, R.id.first_name_input, "Ann Lee");
        // With details complete but a malformed email, the email message appears instead.
        type(screen, R.id.email_input, "not-an-address");
        screen.findViewById(R.id.register_button).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter valid email address", shadowOf(dialog).getMessage().toString());

        // valid details but no token: nothing is posted and the user is told why
        type(screen, R.id.email_input, "ann@example.com");
        screen.findViewById(R.id.register_button).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With registrationID empty, the details pass validation, but the FCM token dialog stops
        // the post.
        assertEquals("FCM token missing", shadowOf(dialog).getTitle().toString());

        // Waits briefly, so any post started in the background would have reached the server
        // before the test asserts that none did.
        Thread.sleep(300);
        assertNull(server.last("register.php"));
        assertEquals("false", record("HelpRegistrationData").getString("PrefAppRegistered"));
    }

    @Test
    public void deactivateOpensAlert6() throws Exception {
        TestSupport.writeRegistration(app, "Ann Lee", "5550100", "ann@example.com");
        // Setting appFirstRun to false keeps the local-backup offer from starting, so the next
        // started activity is the confirmation.
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().putBoolean("appFirstRun", false).commit();
        MiscActivity screen = openProfile();
        // Ticking deactivate makes the register button ask for confirmation through generic_alert
        // with alertType alert6.
        screen.findViewById(R.id.check_deactivate).performClick();
        assertTrue(((CheckBox) screen.findViewById(R.id.check_deactivate)).isChecked());
        screen.findViewById(R.id.register_button).performClick();

        Intent confirm = shadowOf(screen).getNextStartedActivity();
        assertEquals(generic_alert.class.getName(), confirm.getComponent().getClassName());
        assertEquals("alert6", confirm.getStringExtra("alertType"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registeredFirstRunOffersLocalBackup() throws Exception {
        TestSupport.writeRegistration(app, "Ann Lee", "5550100", "ann@example.com");
        // without a local backup there is nothing to offer
        assertNull(offer(openProfile()));
        // The first open can leave appFirstRun set, so it is removed to make the next open a first
        // run again.
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().remove("appFirstRun").commit();
        // An empty file with the database's name is enough for the screen to offer it.
        new File(app.getFilesDir(), "MyDBName.db").createNewFile();

        Intent offer = offer(openProfile());
        assertNotNull(offer);
        assertEquals("alert10", offer.getStringExtra("alertType"));
        // The offer carries alertType alert10 and type Register. Afterwards, appFirstRun reads
        // false even with a default of true, so the offer is shown once.
        assertEquals("Register", offer.getStringExtra("type"));
        // offered once
        assertTrue(!app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).getBoolean("appFirstRun", true));
    }

    /** The generic_alert the screen started, or null. */
    private static Intent offer(MiscActivity screen) {
        // Drains every recorded start and keeps the last generic_alert among them; returns null
        // when none was started.
        Intent offer = null;
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (generic_alert.class.getName().equals(started.getComponent().getClassName())) offer = started;
        }
        return offer;
    }
}
