/*
 * Checks what location_history does when a saved place's row switch is turned on, with the
 * geofencing client replaced by RecordingClient so no real service is contacted. setUp writes one
 * CurrentLocation row, Home at 40.5, -74.25 with radius 120, through a location_history that is
 * built but not created. It then creates a second one to show the list and swaps in the recording
 * client before any click. Each test sets the client's answer, clicks the switch and drains the
 * main looper, then checks the fence that was asked for, the toast and the stored flag.
 */
package com.teltezo.CitizensPatrol;

import android.Manifest;
import android.app.PendingIntent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geofence registration from the saved-locations screen (location_history's per-row switch ->
 * BaseActivity2.processGeoFences / addGeoFences): the switched-on place is saved as fenced and
 * registered with its radius; when Play services refuses, the place is stored as not fenced again.
 * Play services cannot answer here, so the client is a recording stand-in that succeeds or fails.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceRegistrationTest {
    private location_history screen;
    private RecordingClient client;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp(this);
        // Fine location permission is granted up front for the geofence call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // writer only carries field values into updateMaster; it is never set up.
        location_history writer = Robolectric.buildActivity(location_history.class).get();
        writer.currentLocationName = "Home";
        writer.currentLocationLatitude = 40.5;
        writer.currentLocationLongitude = -74.25;
        writer.currentLocationGeoradius = 120;
        writer.updateMaster("CurrentLocation");
        screen = Robolectric.buildActivity(location_history.class).setup().get();
        client = new RecordingClient();
        // Swapped in after setup, so every registration made by the clicks below goes to it.
        screen.geofencingClient = client;
    }

    @Test
    public void switchingOnRegistersTheFence() {
        // A completed task with no value stands for success.
        client.result = Tasks.forResult(null);
        switchFirstRow();

        assertEquals(1, client.fences.size());
        Geofence fence = client.fences.get(0);
        assertEquals("Home", fence.getRequestId());
        // The radius of 120 from setUp reaches the fence unchanged.
        assertEquals(120f, fence.getRadius(), 0.01f);
        assertEquals("Geofences added", toastText());
        assertEquals("true", storedFlag());
    }

    @Test
    public void refusedRegistrationStoresPlaceUnfenced() {
        // A failed task carrying status 1000 drives the refusal path.
        client.result = Tasks.forException(new ApiException(new Status(1000)));
        switchFirstRow();

        // The fence is still asked for exactly once; only the answer differs.
        assertEquals(1, client.fences.size());
        assertTrue(toastText(), toastText().contains("High Accuracy"));
        assertEquals("false", storedFlag());
    }

    private void switchFirstRow() {
        ListView list = screen.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        row.findViewById(R.id.geofenceSwitchId).performClick();
        // Task listeners run on the main looper, so it is drained before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
    }

    private String storedFlag() {
        screen.loadMaster("CurrentLocation");
        // Column 8 of the first CurrentLocation row is the fence flag, stored as the string true
        // or false.
        return screen.currentLocations[0][8];
    }

    /** Play services stand-in: records the fences asked for and answers with the given task. */
    static class RecordingClient implements GeofencingClient {
        /**
         * Set by each test before the click and returned as-is from every addGeofences call.
         */
        Task<Void> result;
        final List<Geofence> fences = new ArrayList<>();

        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            // Every requested fence is kept, so tests can count and inspect them.
            fences.addAll(request.getGeofences());
            return result;
        }

        @Override
        public Task<Void> removeGeofences(PendingIntent intent) {
            // Removal always reports success.
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(List<String> ids) {
            return Tasks.forResult(null);
        }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            return null;
        }
    }
}
