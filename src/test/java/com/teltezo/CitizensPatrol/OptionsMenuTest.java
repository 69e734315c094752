/*
 * Checks MainActivity's options menu under Robolectric, with a stored registration. Each screen
 * item must finish MainActivity and start MiscActivity with the expected TabNumber. The
 * MiscActivity built from that intent must show the matching page title, and pressing back in
 * MiscActivity must restart MainActivity. Further tests check which items are visible, the
 * Statistics dialog built from a stored StatisticsData record, and the share chooser and market
 * link.
 */
package com.teltezo.CitizensPatrol;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2, MainActivity's options menu: the eight screen items open MiscActivity on their tab,
 * Statistics shows the stored counters, Share and Rate hand over to other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
    }

    private MainActivity start() {
        // No TabNumber extra is passed, so MainActivity opens on its default tab.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears launch-time starts, so each menu click's intent is the next one recorded.
        shadowOf(app).clearNextStartedActivities();
        return screen;
    }

    @Test
    public void screenItemsOpenMiscActivityOnTheirTab() {
        // Pairs each menu item id with the TabNumber it must send. titles[i] is the page title
        // expected for items[i], so both arrays must keep the same order and length.
        int[][] items = {
                {R.id.menuSettings, 0}, {R.id.menuVehicleSettings, 1}, {R.id.menuProfile, 2}, {R.id.menuSubscription, 3},
                {R.id.menuHelp, 4}, {R.id.menuWelcome, 5}, {R.id.menuAbout, 6}, {R.id.menuPrivacy, 7}};
        String[] titles = {"Settings", "Vehicle Settings", "Profile", "Subscription", "Help", "Welcome", "About", "Privacy"};
        for (int i = 0; i < items.length; i++) {
            // A fresh MainActivity is built for each item, because each click finishes the screen
            // it was made on.
            MainActivity screen = start();
            shadowOf(screen).clickMenuItem(items[i][0]);
            assertTrue(screen.isFinishing());
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(MiscActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(items[i][1], next.getIntExtra("TabNumber", -1));

            // Builds MiscActivity from the very intent MainActivity sent, so the tab selection is
            // checked end to end.
            MiscActivity misc = Robolectric.buildActivity(MiscActivity.class, next).setup().get();
            androidx.viewpager.widget.ViewPager pager = misc.findViewById(R.id.viewPager);
            assertEquals(titles[i], pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        }
    }

    @Test
    public void backFromMiscActivityRebuildsMainActivity() {
        // TabNumber 6 opens the About page, per the menu table above.
        MiscActivity misc = Robolectric.buildActivity(MiscActivity.class, new Intent(app, MiscActivity.class).putExtra("TabNumber", 6)).setup().get();
        // Drops the starts made while MiscActivity launched, so only the back navigation's intent
        // remains.
        shadowOf(app).clearNextStartedActivities();

        misc.onBackPressed();

        assertTrue(misc.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuHidesVehicleSettingsWhileTrackerIsOff() {
        MainActivity screen = start();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Only a registration record is stored here, so the vehicle item must be hidden while
        // Subscription stays visible.
        assertFalse(menu.findItem(R.id.menuVehicleSettings).isVisible());
        assertTrue(menu.findItem(R.id.menuSubscription).isVisible());
    }

    @Test
    public void statisticsShowStoredCounters() throws Exception {
        // Counters are stored as strings under these keys, and each one appears in the dialog
        // after its label.
        TestSupport.writeRecord(app, "StatisticsData", new JSONObject().put("StatHelpInitiated", "3")
                .put("StatHelpRequestReceived", "5").put("StatHelpRequestAccepted", "2").put("StatHelpRequestRejected", "1"));
        MainActivity screen = start();

        shadowOf(screen).clickMenuItem(R.id.menuStatistics);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help Request Statistics", shadowOf(dialog).getTitle().toString());
        String text = shadowOf(dialog).getMessage().toString();
        // The padding in these strings must match the dialog text exactly, because contains
        // compares every character, spaces included.
        assertTrue(text, text.contains("Initiated:        3"));
        assertTrue(text, text.contains("Received:      5"));
        assertTrue(text, text.contains("Accepted:     2"));
        assertTrue(text, text.contains("Rejected:       1"));
    }

    @Test
    public void shareAndRateHandOver() {
        MainActivity screen = start();

        shadowOf(screen).clickMenuItem(R.id.menuShare);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must end with the Play Store page for this app's package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName()));

        shadowOf(screen).clickMenuItem(R.id.menuRateApp);
        Intent rate = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating goes through the market scheme with the same package id.
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
    }
}
