/*
 * Drives the My Location tab of MainActivity under Robolectric against the test server that
 * TestSupport starts. setUp stores a registration, a location record and a one-address geocoder
 * result. Each test opens the tab through start(), which drains the main looper and clears
 * recorded activity starts, so assertions see only what the test's own clicks launch. The tests
 * check the formatted fix and its redraw after a refresh_location broadcast, the map and share
 * links built from the stored coordinates, the trackme.php start and stop sequence with its
 * summary rows, and the refusal when both location providers are off.
 */
package com.teltezo.CitizensPatrol;

import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9, the My Location tab (MyLocationFragment): the stored fix in degrees with speed, redrawn on
 * the "refresh_location" broadcast; the map and share links; TrackMe start and stop (trackme.php
 * "new" then "closed"); the tracking history.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {
    /**
     * Server returned by TestSupport.setUp; its port is part of the expected map URL, and its
     * recorded requests are checked for trackme.php posts.
     */
    private Main server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        // Values are stored as strings, and the expected readings come from them: 40.5 becomes
        // 40°30' N because 0.5 × 60 = 30 minutes. -74.25 becomes 74°15' W, with the negative sign
        // turning into the W hemisphere. Speed 10 shows as 36 Kmph, that is 10 × 3.6.
        TestSupport.writeRecord(app, "location", new JSONObject().put("latitude", "40.5").put("longitude", "-74.25")
                .put("altitude", "12").put("speed", "10").put("accuracy", "5").put("date", "16-Dec-26 10:15:30"));
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Test Street");
        address.setLocality("Springfield");
        address.setAdminArea("IL");
        address.setCountryName("USA");
        // Gives the geocoder shadow a single US address to return for location lookups made while
        // the tab loads.
        shadowOf(new Geocoder(app)).setFromLocation(Collections.singletonList(address));
    }

    private MainActivity start() {
        // TabNumber 1 selects the My Location tab.
        Intent intent = new Intent(app, MainActivity.class).putExtra("TabNumber", 1);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work the activity posted during setup, so the fragment has drawn the stored fix
        // before assertions read the views.
        shadowOf(Looper.getMainLooper()).idle();
        // Drops any starts made during launch, so getNextStartedActivity later returns the intent
        // from the button under test.
        shadowOf(app).clearNextStartedActivities();
        return screen;
    }

    private static String text(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String decodedK(String url) {
        // The k query parameter is Base64 without padding or line wraps; decoding it exposes the
        // plain parameter string whose coordinates and name mapAndShareLinks checks.
        return new String(Base64.decode(Uri.parse(url).getQueryParameter("k"), Base64.NO_PADDING | Base64.NO_WRAP));
    }

    @Test
    public void showsStoredFixAndRedrawsOnBroadcast() throws Exception {
        MainActivity screen = start();

        assertEquals("40°30'0.0000\"N", text(screen, R.id.latitudeText));
        assertEquals("74°15'0.0000\"W", text(screen, R.id.longitudeText));
        assertEquals("36 Kmph", text(screen, R.id.speedText));
        assertEquals("16-Dec-26 10:15:30", text(screen, R.id.timeText));

        // The replacement record carries only latitude and date, and only those two fields are
        // checked after the redraw; 41.25 gives 41°15' N.
        TestSupport.writeRecord(app, "location", new JSONObject().put("latitude", "41.25").put("date", "16-Dec-26 11:00:00"));
        app.sendBroadcast(new Intent("refresh_location"));
        // The broadcast is handled on the main looper, so the looper must be idled before the text
        // views are read again.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("41°15'0.0000\"N", text(screen, R.id.latitudeText));
        assertEquals("16-Dec-26 11:00:00", text(screen, R.id.timeText));
    }

    @Test
    public void mapAndShareLinks() {
        MainActivity screen = start();

        ((Button) screen.findViewById(R.id.myLocationButton)).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(map.class.getName(), map.getComponent().getClassName());
        String url = map.getStringExtra("url");
        // The page is served from the test server's own address and port, so the URL prefix is
        // checked rather than the whole URL.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.port() + "/CP/my_location.html?k="));
        // The decoded k carries the stored coordinates unchanged, plus the registered name.
        assertEquals("&x=40.5&y=-74.25&n=Ann&m=myLocation&s=p", decodedK(url));
        assertEquals("My Location: Ann", map.getStringExtra("title"));

        ((Button) screen.findViewById(R.id.shareLocationButton)).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text sits in the intent that the chooser wraps under EXTRA_INTENT.
        String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("/CP/my_location.html?k="));
    }

    @Test
    public void trackMeStartStopAndHistory() throws Exception {
        // This is a static flag, so each test sets the provider state it needs.
        AppUtils.gpsProviderEnabled = true;
        MainActivity screen = start();
        Button toggle = screen.findViewById(R.id.trackingToggleButton);

        ((Button) screen.findViewById(R.id.trackingHistoryButton)).performClick();
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Tracking history is empty!!", ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString());

        toggle.performClick();
        assertEquals("STOP TRACKING", toggle.getText().toString());
        // The post is sent off the main thread, so the test polls the server for up to 10000 ms.
        assertTrue(TestSupport.waitFor(() -> server.last("trackme.php") != null, 10000));
        // the route map opens three seconds after the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent route = shadowOf(app).getNextStartedActivity();
        assertEquals(map.class.getName(), route.getComponent().getClassName());
        assertTrue(route.getStringExtra("url").contains("/CP/trackme.html?k="));

        toggle.performClick();
        assertEquals("START TRACKING", toggle.getText().toString());
        // Stopping sends a second trackme.php post; the order of the recorded status params shows
        // that start came before stop.
        assertTrue(TestSupport.waitFor(() -> server.received("trackme.php").size() == 2, 10000));
        List<String> statuses = new ArrayList<>();
        for (Main.Request r : server.received("trackme.php")) statuses.add(r.param("trackMeStatus"));
        assertEquals(List.of("new", "closed"), statuses);
        // a second session gets its own summary row
        toggle.performClick();
        assertTrue(TestSupport.waitFor(() -> server.received("trackme.php").size() == 3, 10000));
        assertEquals(2, CitizensPatrolServer.getInstance(app).getRowCount("trackme_summary"));

        ((Button) screen.findViewById(R.id.trackingHistoryButton)).performClick();
        // With summary rows present, the history button opens trackMe_summary instead of showing
        // the empty-history toast seen at the start.
        assertEquals(trackMe_summary.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackMeRefusedWithoutLocationProvider() {
        // With both providers off, tracking is refused: the toggle label stays unchanged and a
        // toast explains why.
        AppUtils.gpsProviderEnabled = false;
        AppUtils.networkProviderEnabled = false;
        MainActivity screen = start();

        ((Button) screen.findViewById(R.id.trackingToggleButton)).performClick();

        assertEquals("START TRACKING", ((Button) screen.findViewById(R.id.trackingToggleButton)).getText().toString());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Location disabled in Settings!!\nCannot initiate tracking!!",
                ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString());
    }
}
