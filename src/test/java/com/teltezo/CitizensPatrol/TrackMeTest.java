package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;

import db.CitizensPatrolServer;
import stubserver.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A track-me session started through a screen's base (CitizenBaseActivity.processTrackMe, what a
 * help request runs): the summary row, the first point stored under the key the history screens
 * look it up by, the trackme.php post with its tracking links, and the status turning "open".
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMeTest {
    private Main server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.setUp(this);
        app = RuntimeEnvironment.getApplication();
        TestSupport.writeRegistration(app, "Ann", "5550100", "ann@example.com");
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Test Street");
        address.setLocality("Springfield");
        address.setAdminArea("IL");
        address.setCountryName("USA");
        shadowOf(new Geocoder(app)).setFromLocation(Collections.singletonList(address));
    }

    @Test
    public void newSessionStoresPointAndPostsLinks() throws Exception {
        map screen = Robolectric.buildActivity(map.class).get();
        screen.preferences = app.getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        screen.locationLatitude = 40.5;
        screen.locationLongitude = -74.25;
        screen.locationDate = "16-Dec-26 10:15:30";
        screen.updateMaster("location");
        screen.loadMaster("HelpRequestData");
        screen.trackMeActive = true;
        screen.trackMeNew = true;
        screen.trackMeStatus = "new";
        screen.updateMaster("HelpRequestData");

        screen.processTrackMe();

        // the history screens find a session's points by summary date + time + type
        screen.loadMaster("TrackMeSummary");
        assertEquals(1, screen.trackMeSummaryRowCount);
        String[] summary = screen.trackMeSummaryRows[0];
        assertEquals("Ann", summary[1]);
        String key = summary[2] + summary[3] + summary[5];
        try (Cursor points = CitizensPatrolServer.getInstance(app).getTrackmeDetailByKey(key)) {
            assertEquals(1, points.getCount());
        }

        assertTrue("trackme.php not received", TestSupport.waitFor(() -> server.last("trackme.php") != null, 10000));
        Main.Request post = server.last("trackme.php");
        assertEquals("new", post.param("trackMeStatus"));
        assertEquals("robolectric", post.param("device"));
        assertEquals(summary[2], post.param("start_date"));
        assertEquals("16-Dec-2026", post.param("curr_date"));
        assertEquals("1 Test Street", post.param("address"));
        assertEquals("p", post.param("server"));
        String trackme = "http://127.0.0.1:" + server.port() + "/CP/trackme.html?k=";
        String first = post.param("f1_url");
        assertNotNull(first);
        assertTrue(first, first.startsWith(trackme));
        String link = new String(Base64.decode(first.substring(trackme.length()), Base64.DEFAULT));
        assertTrue(link, link.startsWith("robolectric"));
        assertTrue(link, link.contains("&x=40.5&y=-74.25"));
        assertTrue(link, link.contains("&n=Ann"));
        assertTrue(link, link.endsWith("&s=p&f=1"));
        assertTrue(post.param("f2_url").startsWith(trackme));

        screen.loadMaster("HelpRequestData");
        assertEquals("open", screen.trackMeStatus);
    }
}
