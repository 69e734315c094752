/*
 * Opens MiscActivity on single tabs chosen by the TabNumber extra and checks list rows, view
 * visibility and started intents under Robolectric. setUp resets the stub through TestSupport and
 * clears the preferences with appFirstRun false. Most tests store a registration before opening a
 * tab, while the privacy test stores one only after checking the unregistered screen. The server
 * switch and the update check both work through the stored defaults record, which tests read back
 * with defaults or write through TestSupport.writeRecord.
 */
package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import db.CitizensPatrolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The read-mostly MiscActivity tabs: Help (FAQ rows expand), About (share, rate and e-mail
 * intents; ten taps on the version switch the stored server between production and development),
 * Privacy (Register opens the profile tab, Cancel leaves; hidden once registered) and Welcome
 * (version list; the update check opens alert1 only for a newer stored version).
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTabsTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE).edit().clear().putBoolean("appFirstRun", false).commit();
    }

    /**
     * Idling the main looper after setup lets the tab's fragment and lists finish building before
     * the test reads them.
     */
    private MiscActivity open(int tab) {
        Intent intent = new Intent(app, MiscActivity.class).putExtra("TabNumber", tab);
        MiscActivity screen = Robolectric.buildActivity(MiscActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Parses the stored defaults record as JSON so the server setting can be read back after the
     * version taps.
     */
    private JSONObject defaults() throws Exception {
        return new JSONObject(CitizensPatrolServer.getInstance(app).getCpParamByTag("defaults").getString(0));
    }

    @Test
    public void helpRowsExpand() throws Exception {
        TestSupport.writeRegistration(app, "Ann Lee", "5550100", "ann@example.com");
        MiscActivity screen = open(4);
        ListView list = screen.findViewById(android.R.id.list);
        String[] faqs = app.getResources().getStringArray(R.array.faqs);
        // one row per entry plus the closing blank row
        assertEquals(faqs.length + 1, list.getAdapter().getCount());
        // Rows start collapsed; after a click on faq_row a freshly built view for the same
        // position shows the detail, so the expanded state is held by the adapter, not only by the
        // clicked view.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.faq_detail).getVisibility());
        row.findViewById(R.id.faq_row).performClick();
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.faq_detail).getVisibility());
    }

    @Test
    public void aboutIntentsAndServerSwitch() throws Exception {
        TestSupport.writeRegistration(app, "Ann Lee", "5550100", "ann@example.com");
        MiscActivity screen = open(6);
        screen.findViewById(R.id.email).performClick();
        // The e-mail button wraps its send intent in a chooser; the address must equal the email
        // string resource with its spaces removed, as getEmail builds it.
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(getEmail(), ((String[]) send.getStringArrayExtra(Intent.EXTRA_EMAIL))[0]);

        String prod = TestSupport.baseUrl();
        // Ten taps on the version switch the stored server to a development path, and ten more
        // switch it back to the production base URL.
        for (int i = 0; i < 10; i++) screen.findViewById(R.id.version).performClick();
        assertTrue(defaults().getString("server").contains("/dev/src/"));
        for (int i = 0; i < 10; i++) screen.findViewById(R.id.version).performClick();
        assertEquals(prod, defaults().getString("server"));

        // Share wraps its text intent in a chooser, the text ends with the store details link for
        // this package, and the activity finishes, so rate is tried on a new one.
        screen.findViewById(R.id.share).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
        assertTrue(screen.isFinishing());

        MiscActivity again = open(6);
        again.findViewById(R.id.rate).performClick();
        Intent rate = shadowOf(again).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
    }

    private String getEmail() {
        return app.getString(R.string.email).replace(" ", "");
    }

    @Test
    public void privacyRegisterAndCancelForNewUsers() throws Exception {
        MiscActivity screen = open(7);
        // For an unregistered user, Register starts MiscActivity on TabNumber 4 and finishes this
        // screen, while Cancel only finishes.
        screen.findViewById(R.id.registerButton).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MiscActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("TabNumber", -1));
        assertTrue(screen.isFinishing());

        MiscActivity other = open(7);
        other.findViewById(R.id.cancelButton).performClick();
        assertTrue(other.isFinishing());

        TestSupport.writeRegistration(app, "Ann Lee", "5550100", "ann@example.com");
        // Once registered, the privacy tab hides both the Register and Cancel buttons.
        MiscActivity registered = open(7);
        assertEquals(View.GONE, registered.findViewById(R.id.registerButton).getVisibility());
        assertEquals(View.GONE, registered.findViewById(R.id.cancelButton).getVisibility());
    }

    @Test
    public void welcomeListsVersionsAndChecksForUpdate() throws Exception {
        TestSupport.writeRegistration(app, "Ann Lee", "5550100", "ann@example.com");
        MiscActivity screen = open(5);
        RecyclerView history = screen.findViewById(R.id.history_list);
        // One history row per entry in the version_history array.
        assertEquals(app.getResources().getStringArray(R.array.version_history).length, history.getAdapter().getItemCount());

        screen.findViewById(R.id.check_update_button).performClick();
        // With no newer version stored, the check starts nothing; after newVersion is written to
        // defaults the same button opens generic_alert with alert1.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        TestSupport.writeRecord(app, "defaults", new JSONObject().put("newVersion", "300"));
        screen.findViewById(R.id.check_update_button).performClick();
        Intent alert = shadowOf(screen).getNextStartedActivity();
        assertEquals(generic_alert.class.getName(), alert.getComponent().getClassName());
        assertEquals("alert1", alert.getStringExtra("alertType"));
    }
}
