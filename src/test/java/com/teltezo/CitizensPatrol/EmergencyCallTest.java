package com.teltezo.CitizensPatrol;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The emergency call a help request ends with (CitizenBaseActivity.callEmergencyServices): the
 * stored number of the chosen service is dialled, and nothing is dialled for a test request.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyCallTest {
    private generic_alert screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp(this);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        screen = Robolectric.buildActivity(generic_alert.class).get();
        screen.loadMaster("HelpRequestData");
        screen.emerPolice = " 911 ";
        screen.updateMaster("HelpRequestData");
    }

    @Test
    public void dialsStoredNumberExceptInTestMode() {
        screen.testMode = true;
        screen.callEmergencyServices();
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.testMode = false;
        screen.callEmergencyServices();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:911", call.getDataString());
    }
}
